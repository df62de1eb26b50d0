// Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which no registry
// serves; only what ProgressFlags uses.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    /**
     * JSR 120's TextMessage also has getPayloadText; this one does not.
     */
    void setPayloadText(String data);
}
