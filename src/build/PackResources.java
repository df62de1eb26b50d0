public class PackResources { public static void main(String[] a) {} }
