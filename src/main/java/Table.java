/**
 * Holds one three-seat round and the rules that act on it. Each hand is a 54-bit mask in which
 * every group of four bits holds one rank's four suits, and bits 52 and 53 are the two jokers.
 * dealCards fills hands and leaves the remaining cards in deck. chooseBid sets bids, and
 * takeBottomCards gives deck to leadSeat. playLead and playSeat then have the HandPlayer objects
 * choose plays, using rankOf to describe the play on the table. The find* helpers search a hand
 * for each play shape, and beatsTable checks seat 0's play against the table. encodeHand and
 * collectPlay translate seat 0's mask to and from the byte array cards, where the sign bit marks a
 * selected card. scoreRound turns bids and doublings into score changes, and newRound resets
 * everything and rotates dealer.
 */
public final class Table{
	
	/*
	 * cards存放0号玩家手牌的编码,元素为0表示该位置无牌,
	 * 其它值表示有牌:低两位为花色,第3位起为点数(小王、大王的低3位分别为4、5),
	 * 符号位为1的牌计入playedCards[0]。
	 **/
	
	public long[]		 hands;      						//三家玩家的手牌,每4位为同一点数的四种花色,第52、53位为大小王
	public long[]		 playedCards;    						//各家本轮出的牌,编码与hands相同
	public HandPlayer[]  players = new HandPlayer[3];		//各家玩家对象
	/**
	 * Only ever set to -1, at construction and at each new round.
	 */
	public int[]		 lastCards;
	public int[]		 handSizes;							//各家手牌数量
	/**
	 * Twenty slots each, the size of the landlord's hand after takeBottomCards; unused slots stay
	 * 0.
	 */
	public byte[]        cards, savedCards;
	public int[]         bids, deltas;  					//各家叫分及本局分数变化
	public String[]      labels = new String[4];  			//牌局情况说明:叫分,火箭,炸弹,春天或者反春
	/**
	 * Filled only by scoreRound, from the bid, rocketCount and bombCount.
	 */
	public int[]         summary = new int[3];   			//顺次存放叫分,火箭,炸弹数量
	public int[]         playCounts;  						//各家出牌次数
	public int dealer, leadSeat; 							//dealer每局轮换,leadSeat为地主位置,-1表示尚未确定
	private int[]       scores;								//各家累计分数
	private int springState = 0;							//-1表示反春,1表示春天,0表示无春天或反春
	private int bombCount = 0,								//炸弹数量
				rocketCount = 0;							//火箭数量
	/**
	 * Starts at 1 and doubles for each rocket, bomb, spring or counter-spring, so one bomb plus a
	 * spring gives 4.
	 */
	private int multiplier;									//倍数
	public long deck;     									//底牌数据
	
	public Table(){
		
		hands = new long[3];
		playedCards = new long[3];
		cards = new byte[20];
		savedCards = new byte[20];
		bids = new int[3];
		deltas = new int[3];
		lastCards = new int[3];
		handSizes = new int[3];
		scores = new int[3];
		playCounts = new int[3];
		
		scores[0] = scores[1] = scores[2] = 100;  //每人开局100分
		lastCards[0] = lastCards[1] = lastCards[2] = -1;
		// Starts at 2 so the first newRound, which computes (2+1)%3, makes seat 0 the dealer.
		dealer = 2;
		multiplier = 1;
		for (byte i=0; i<3; i++) 
		  	handSizes[i] = 17;
		
		leadSeat = -1;

		clearHands();
		clearPlayedCards();
		clearCardCodes();
		clearSavedCards();
	    clearBids();   
		// Built last so every array exists before each HandPlayer receives this table and its seat
		// index.
		for(int i = 0; i < 3; i++){
			players[i] = new HandPlayer(this,i);
		}
	}
	
	/*
	 * 开始新的一局,包括各项数据重置清零
	 */
	public final void newRound(){
		clearHands();
		clearPlayedCards();
		clearCardCodes();
    	clearSavedCards();
		clearBids();
		leadSeat = -1;
		lastCards[0] = lastCards[1] = lastCards[2] = -1;
		// Sizes stay 0 until takeBottomCards sets them to 17 or 20, so that call must follow
		// dealing.
		handSizes[0] = handSizes[1] = handSizes[2] = 0;
    	// Rotates 0, 1, 2, 0 across rounds.
    	dealer = (dealer + 1) % 3;
		multiplier = 1;
		for(int i = 0; i < 3; i++){
			players[i].Reset();
			playCounts[i] = 0;
		}
		
		springState = 0;    										 // 0:none, 1:spring, -1:counter-spring
		bombCount = 0;
		rocketCount = 0;
		
		for(int i = 0; i < summary.length; i++)
			summary[i] = 0;
	}
	
	/*
	 * 将三家手牌数据置0
	 */
	private void clearHands(){
		for (byte i=0; i<3; i++) 
			hands[i] = 0;
	}
	
	/*
	 * 清零叫分数据,各家叫分设为-1,分数变化设为0
	 */
	private void clearBids(){
		for (byte i=0; i<3; i++) {
			bids[i] = -1;
			deltas[i] = 0;
		}
	}
	
	/*
	 * 清空各家出的牌
	 */
	private void clearPlayedCards(){
		for (byte i=0; i<3; i++)
	   		playedCards[i] = 0; 
	}
	
	/*
	 * 洗牌,通过随机数生成洗牌结果
	 */
	public final void dealCards(int characterId){
		// Bits 0 to 53 are set; each card dealt is cleared here, so after dealing deck holds
		// exactly the three cards left over.
		deck = (1L << 54) - 1;    				//初始,52张牌和大王、小王都在底牌中
		int i = 0, hand = 0, card = 0;				//i表示已经发完的轮数，hand表示将要拿牌的玩家,card表示抽到的牌
		// One round gives one card to each seat in order 0, 1, 2, so 17 rounds deal 51 cards.
		while(i < 17){
			card = GameScreen.randomInRange(0, 53);	//在0-53之间随机抽取一张牌，且该牌必须还在底牌当中
			// A draw of a card already dealt is simply retried, so each card is dealt at most
			// once.
			if(((deck >> card) & 0x01L) > 0L){
				deck = deck & (~(1L << card));		//将该牌从底牌中去掉
				hands[hand] = hands[hand] | (1L << card);	//将该牌加至相应的手牌中
				hand = (hand + 1) % 3;				//下一张牌加至另外1家手牌
				if(hand == 0){        	//当前轮结束
					i++;
				}
			}
		}
		//按characterId指定的范围,把两个农民手中的这些牌与0号玩家手中随机一张牌交换
		if(characterId == 3){
			for(int f = 1; f < 3; f++){         //遍历两个农民手牌
				for(int g = 45; g < 48; g++){
					if(((hands[f] >> g) & 0x01L) > 0L){
						int u = GameScreen.randomInRange(0, 47);
						// This loop always ends: seat 0 holds 17 cards and at most 6 of them can
						// lie in bits 48 to 53, so at least 11 lie in bits 0 to 47.
						while(((hands[0] >> u) & 0x01L) == 0L){  //随机数对应的牌必须在0号玩家手上
							u = GameScreen.randomInRange(0, 47);
						}
						// Both bits are known to be set, so subtracting clears them the same way
						// an AND with the complement would.
						hands[0] = hands[0] - (1L << u);
						hands[f] = hands[f] - (1L << g);
						hands[0] = hands[0] | (1L << g);
						hands[f] = hands[f] | (1L << u);
					}
				}
			}
		}
		// Same swap for bits 48 and 49.
		if(characterId == 4){
			for(int f = 1; f < 3; f++){         //遍历两个农民手牌
				for(int g = 48; g < 50; g++){
					if(((hands[f] >> g) & 0x01L) > 0L){
						int u = GameScreen.randomInRange(0, 47);
						while(((hands[0] >> u) & 0x01L) == 0L){  //随机数对应的牌必须在0号玩家手上
							u = GameScreen.randomInRange(0, 47);
						}
						hands[0] = hands[0] - (1L << u);
						hands[f] = hands[f] - (1L << g);
						hands[0] = hands[0] | (1L << g);
						hands[f] = hands[f] | (1L << u);
					}
				}
			}
		}
		// Same swap for bits 48 to 51.
		if(characterId == 5){
			for(int f = 1; f < 3; f++){         //遍历两个农民手牌
				for(int g = 48; g < 52; g++){
					if(((hands[f] >> g) & 0x01L) > 0L){
						int u = GameScreen.randomInRange(0, 47);
						while(((hands[0] >> u) & 0x01L) == 0L){  //随机数对应的牌必须在0号玩家手上
							u = GameScreen.randomInRange(0, 47);
						}
						hands[0] = hands[0] - (1L << u);
						hands[f] = hands[f] - (1L << g);
						hands[0] = hands[0] | (1L << g);
						hands[f] = hands[f] | (1L << u);
					}
				}
			}
		}
		// Same swap for the joker bits 52 and 53.
		if(characterId == 6){
			for(int f = 1; f < 3; f++){         //遍历两个农民手牌
				for(int g = 52; g < 54; g++){
					if(((hands[f] >> g) & 0x01L) > 0L){
						int u = GameScreen.randomInRange(0, 47);
						while(((hands[0] >> u) & 0x01L) == 0L){  //随机数对应的牌必须在0号玩家手上
							u = GameScreen.randomInRange(0, 47);
						}
						hands[0] = hands[0] - (1L << u);
						hands[f] = hands[f] - (1L << g);
						hands[0] = hands[0] | (1L << g);
						hands[f] = hands[f] | (1L << u);
					}
				}
			}
		}
		// Same swap for bits 48 to 53.
		if(characterId == 7){
			for(int f = 1; f < 3; f++){         //遍历两个农民手牌
				for(int g = 48; g < 54; g++){
					if(((hands[f] >> g) & 0x01L) > 0L){
						int u = GameScreen.randomInRange(0, 47);
						while(((hands[0] >> u) & 0x01L) == 0L){  //随机数对应的牌必须在0号玩家手上
							u = GameScreen.randomInRange(0, 47);
						}
						hands[0] = hands[0] - (1L << u);
						hands[f] = hands[f] - (1L << g);
						hands[0] = hands[0] | (1L << g);
						hands[f] = hands[f] | (1L << u);
					}
				}
			}
		}
	}
	
	/*
	 * 将0号玩家的手牌由大到小编码到cards中
	 */
	public final void encodeHand(){
		// The codes below are written with |=, so the slots must start at 0 or old bits would mix
		// in.
		clearCardCodes();//将cardCode中的所有(元素)置0
		int index = 0;//index表示当前处理的牌
		// This scans from high to low so cards ends up ordered from the largest card down. Bit
		// 54 is never set by dealing.
		for(int i=54; i>=0; i--){//注意此处bits的使用：高位->低位,		
			if((hands[0] >> i & 0x01L) > 0L){
				
				if(i == 52){	//小王
					// Bit 4 is set in the low three bits, so collectPlay can tell this code
					// apart from a normal card, whose low three bits only use suits 0-3.
					cards[index] |= 0x74;
					index++;
				}else if(i == 53){//大王
					cards[index] |= 0x7d;
					index++;
				}else{
					// Example: bit 13 gives suit 13&3 = 1 and rank 13/4+1 = 4, so the code is
					// (4<<3)|1 = 0x21. The largest normal code, for bit 51, is (13<<3)|3 = 107,
					// and both joker codes are below 128, so the sign bit stays free for marking a
					// selected card.
					cards[index] |= i & 0x03;			//低两位为花色
					cards[index] |= ((i / 4) + 1)<<3;	//其上为点数
					
					index++;
				}
			}
		}
	}
	
	/*
	 * 将cards中符号位为1的牌转换到playedCards[0]中
	 */
	public final void collectPlay(){
		// Rebuilt from scratch, so cards that were deselected drop out.
		playedCards[0] = 0L;
		for(int i=0; i<20; i++){
			// A negative byte is one whose sign bit was set to mark the card as chosen.
			if(cards[i] < 0){
				if((cards[i]&0x07) == 4){ //小王
					playedCards[0] |= 1L<<52;
				}else if((cards[i]&0x07) == 5){  //大王
					playedCards[0] |= 1L<<53;
				}else{
					// Undoes encodeHand. For example, 0x21 with the sign bit set becomes rank 4
					// and suit 1, so (3<<2)+1 = bit 13. Masking with 0x0f after the shift removes
					// the sign extension of the negative byte.
					playedCards[0] |= 1L<<( (((cards[i]>>3 & 0x0f )-1)<<2 ) + ((cards[i] & 0x03)));  //其余牌
				}
			}
		}
	}
	
	/*
	 * 计算0号玩家的出牌
	 * 有其它家出的牌时按其牌型选择出牌,否则清空出牌记录
	 */
	public final long playLead(){
		// Hand masks never use bit 63, so any nonempty mask is greater than 0.
		long chosen = 0L;
		
		// Seat 2 plays just before seat 0, so its cards are answered first; seat 1's cards are
		// used only when seat 2 has nothing on the table.
		if(playedCards[2] > 0L ||playedCards[ 1 ] > 0L){
			int playedBy = 2;
			if((chosen = playedCards[playedBy]) == 0L)
				chosen = playedCards[playedBy = 1];
			players[0].choosePlay(rankOf(chosen), playedBy);
		}else{
			// When neither opponent has cards on the table, seat 0 leads with no rank to beat,
			// passing -1 for both arguments.
			clearPlayedCards();
			players[0].choosePlay(-1, -1);
		}
		// choosePlay leaves its decision in m_nThisCard, which is read only after it returns.
		chosen = players[0].m_nThisCard;
		players[0].LoadHand();
		return chosen;
	}
	
	/**
	 * Action 0 calls Load and action 2 calls Store, then return; any other value makes this seat
	 * choose a play.
	 */
	public final void playSeat(byte seat, int action){
		if(action == 0){
			players[seat].Load();
			return;
		}
		if(action == 2){
			players[seat].Store();
			return;
		}
		
		//计算玩家出牌,策略跟0号玩家相同
		if(playedCards[(seat +2)%3] > 0L ||playedCards[(seat +1)%3] > 0L){
			// The previous seat is (seat+2)%3. For seat 1 that is seat 0, and seat 2 is checked
			// only if seat 0 has nothing on the table.
			int playedBy = (seat +2)%3;
			long chosen;
			if((chosen = playedCards[playedBy]) == 0L) 
				chosen = playedCards[playedBy = (seat +1)%3];
			players[seat].choosePlay(rankOf(chosen), playedBy);
		}else{
		    clearPlayedCards();
		    players[seat].choosePlay(-1, -1);
		}
		
		// A pass leaves m_nThisCard at 0 and counts nothing.
		if(players[seat].m_nThisCard != 0L){
		  if(players[seat].m_nThisCard == 13510798882111488L) { // this is a rocket
			rocketCount++;          
			multiplier = multiplier<<1;
		  } 
		  // A four-card play is a bomb only when one rank's whole nibble is 15. A trip with a
		  // kicker never fills a nibble, and break counts the bomb once.
		  if(HandPlayer.CountCards(players[seat].m_nThisCard) == 4) { //共四张牌
			for(int t = 0; t < 13; t++) {
			    if(((players[seat].m_nThisCard >> (t<<2)) & 0x0fL) == 15L) {  // 同一点数四张,为炸弹
			       bombCount++;
				   multiplier = multiplier<<1;
				   break;
				}
			}
		  }
		}
	}
	
	/*
	 * 返回手牌中比pivot大的对子
	 * seat为当前玩家,pivot为需要压过的点数,无则返回-1
	 */
	public final long findPair(byte seat, int pivot){
		// normalizeSuits packs each rank's count into the low bits of its nibble, so findGroup can
		// test counts without regard to suit.
		long hand = normalizeSuits(hands[seat]);
		long result = 0L, card = 0L, limit = 0L;
		if(pivot > 2)
			limit = 3L << ((pivot-3) << 2);
		while( (card = findGroup(2, 1, hand)) > -1L){  //逐个取出手牌中的对子
			// Removes the found pair and renormalizes. A trip 0b111 minus 0b11 leaves 0b100, which
			// becomes 0b1, so the next search moves to higher ranks.
			hand = hand - card;
			hand = normalizeSuits(hand);
			if(card > limit){   //只有大于给定pivot的对子才返回
				for(int i=0; i<54; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						int count = 0;        //该面值牌的数量
						result = 0L;
						// The real suit bits come from the unnormalized hand, taking the two
						// lowest suits held for that rank.
						for(int ii = i; ii < i + 4; ii++){  //该面值的四种花色牌是否在手中
							if(((hands[seat] >> ii) & 0x01L) > 0L){
								count++;
								result = result | (1L << ii);
								if(count == 2){
									return result;
								}
							}
						}
						break;
					}
				}
			}
		} //end while
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大的三张
	 * seat为当前玩家,pivot为需要压过的点数,无则返回-1
	 */
	public final long findTrips(byte seat, int pivot){
		long hand = normalizeSuits(hands[seat]);
		long result = 0L, card = 0L, trip = 0L;
		if(pivot > 2)
			trip = 7L << (( pivot-3) << 2);
		while((card = findGroup(3, 1, hand)) > -1L){  //逐个取出手牌中的三张
			hand = hand - card;
			hand = normalizeSuits(hand);
			if(card > trip){   //只有大于给定pivot的三张才返回
				for(int i=0; i<52; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						byte count = 0;        //该面值牌的数量
						result = 0L;
						for(int ii = i; ii < i + 4; ii++){  //收集该面值的三张牌
							if(((hands[seat] >> ii) & 0x01L) > 0L){
								count++;
								result = result | (1L << ii);
								if(count == 3){
									return result;
								}
							}
						}
						break;
					}
				}
			}
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大的三带一
	 * seat为当前玩家,pivot为需要压过的点数,无则返回-1
	 */
	public final long findTripWithKicker(byte seat, int pivot){
		long card = findTrips(seat, pivot);
		if(card == -1L)
			return -1L;
		// The kicker is the lowest set bit left in the hand after the trip is removed.
		long remain = hands[seat] - card;                      //找出剩余手牌中的单牌
		byte count = 0;
		for(int i=0; i<54; i++){
			if(((remain >> i) & 0x01L) > 0L){
				count++;
				card = card | (1L << i);
				if(count == 1){
					return card;
				}
			}
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大的三带二
	 * seat为当前玩家,pivot为需要压过的点数,无则返回-1
	 */
	public final long findTripWithPair(byte seat, int pivot){
		long card = findTrips(seat, pivot);
		if(card == -1L)
			return -1L;
		long remain = hands[seat] - card;                     //找出剩余手牌中的对子
		// The pair is the lowest-ranked pair that findGroup finds in what remains after the trip.
		long pairGroup = findGroup(2, 1, normalizeSuits(remain));
		if(card != -1L){
			for(int i=0; i<54; i+=4){
				if(((pairGroup >> i) & 0x01L) > 0L){
					byte count = 0;
					for(int ii = i; ii < i + 4; ii++){  //找对子
						if(((remain >> ii) & 0x01L) > 0L){
							count++;
							card = card | (1L << ii);
							if(count == 2){
								return card;
							}
						}
					}
				}
			}
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大、长度为len的顺子
	 * seat为当前玩家,无则返回-1
	 */
	public final long findStraight(byte seat, int pivot, int len){
		long hand = normalizeSuits(hands[seat]);
		long result = 0L, card = 0L, limit = 0L;
		if(pivot > 2)
			for(int i = 0; i < len; i++)
				limit = limit | (1L << ((pivot - 3 + i) << 2));
		// For len above 1, findGroup only tries runs that end at or below nibble 11, so a straight
		// never uses bits 48 to 51 or the jokers.
		while((card = findGroup(1, len, hand)) > -1L){
			// Both values are normalized runs of the same length, so a run that starts one nibble
			// higher always compares larger.
			if(card > limit){
				byte count = 0;
				result = 0L;
				for(int i=0; i<48; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						// Takes the lowest suit held for each rank in the run.
						for(int ii = i; ii < i + 4; ii++){  //每个点数取一张
							if(((hands[seat] >> ii) & 0x01L) > 0L){
								result = result | (1L << ii);
								break;
							}
						}
						if(++count == len)
							return result;
					}
				}
			}
			// card is nibble-aligned, so its lowest set bit starts its lowest rank; clearing that
			// whole nibble makes the next search start one rank higher.
			for(int i=0; i<54; i++){  //去掉最小的一组后继续查找
				if(((card >> i) & 0x01L) > 0L){
					hand = hand & (~(15L << i));
					break;
				}
			}
			hand = normalizeSuits(hand);
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大、共len组的连对
	 * seat为当前玩家,无则返回-1
	 */
	public final long findPairChain(byte seat, int pivot, int len){
		long hand = normalizeSuits(hands[seat]);
		long result = 0L, card = 0L, limit = 0L;
		if(pivot > 2)
			for(int i = 0; i < len; i++)
				limit = limit | (3L << ((pivot - 3 + i) << 2));
		while((card = findGroup(2, len, hand)) > -1L){
			if(card > limit){
				byte count = 0;
				result = 0L;
				for(int i=0; i<48; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						byte num = 0;
						for(int ii = i; ii < i + 4; ii++){  //每个点数取两张
							if(((hands[seat] >> ii) & 0x01L) > 0L){
								num++;
								result = result | (1L << ii);
								if(num == 2)
									break;
							}
						}
						if(++count == len)
							return result;
					}
				}
			}
			for(int i=0; i<54; i++){  //去掉最小的一组后继续查找
				if(((card >> i) & 0x01L) > 0L){
					hand = hand & (~(15L << i));
					break;
				}
			}
			hand = normalizeSuits(hand);
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大、共len组的连续三张(飞机)
	 * seat为当前玩家,无则返回-1
	 */
	public final long findTripChain(byte seat, int pivot, int len){
		long hand = normalizeSuits(hands[seat]);
		long result = 0L, limit = 0L;
		if(pivot > 2)
			for(int i = 0; i < len; i++)
				limit = limit | (7L << ((pivot - 3 + i) << 2));
		for(long card = findGroup(3, len, hand); card > -1L; card = findGroup(3, len, hand)){
			if(card > limit){
				byte count = 0;
				result = 0L;
				for(int i=0; i<48; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						byte num = 0;
						for(int ii = i; ii < i + 4; ii++){  //每个点数取三张
							if(((hands[seat] >> ii) & 0x01L) > 0L){
								num++;
								result = result | (1L << ii);
								if(num == 3)
									break;
							}
						}
						if(++count == len)
							return result;
					}
				}
			}
			for(int i=0; i<54; i++){  //去掉最小的一组后继续查找
				if(((card >> i) & 0x01L) > 0L){
					hand = hand & (~(15L << i));
					break;
				}
			}
			hand = normalizeSuits(hand);
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大、共len组的飞机带len张单牌
	 * seat为当前玩家,无则返回-1
	 */
	public final long findPlaneWithKickers(byte seat, int pivot, int len){
		long card = findTripChain(seat, pivot, len);
		if(card == -1L)
			return -1L;
		// The len kickers are the lowest set bits left after the chain, taken one card at a time.
		long remain = hands[seat] - card;
		byte count = 0;
		for(int i=0; i<54; i++){
			if(((remain >> i) & 0x01L) > 0L){
				count++;
				card = card | (1L << i);
				if(count == len)
					return card;
			}
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大、共len组的飞机带len个对子
	 * seat为当前玩家,无则返回-1
	 */
	public final long findPlaneWithPairs(byte seat, int pivot, int len){
		long card = findTripChain(seat, pivot, len);
		if(card == -1L)
			return -1L;
		long remain = hands[seat] - card;
		// Pairs are taken from the lowest rank upward until len have been added.
		long pair = findGroup(2, 1, normalizeSuits(remain));
		byte numPairs = 0;
		while(pair > -1L) {
			for(int i=0; i<54; i+=4){
				if(((pair >> i) & 0x01L) > 0L){
					byte count = 0;
					for(int ii = i; ii < i + 4; ii++){  //找对子
						if(((remain >> ii) & 0x01L) > 0L){
							card = card | (1L << ii);
							if(++count == 2){
								if(++numPairs == len)
									return card;
								break;
							}
						}
					}
					break;
				}
			}
			// Recomputed from card so the pair just added is excluded from the next findGroup
			// call.
			remain = hands[seat] - card;
			pair = findGroup(2, 1, normalizeSuits(remain));
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大的四带两对
	 * seat为当前玩家,无则返回-1
	 */
	public final long findQuadWithPairs(byte seat, int pivot){
		long card = 0L, pair = 0L;
		byte numPairs = 0;
		card = findQuad(seat, pivot);
		if(card == -1L)
			return -1L;
		//一个四带两对
		long remain = hands[seat] - card;
		// Takes pairs from the lowest rank upward until two have been added to the four of a kind.
		pair = findGroup(2, 1, normalizeSuits(remain)); 
		while(pair > -1L) {
			for(int i=0; i<54; i+=4){
				if(((pair >> i) & 0x01L) > 0L){
					byte count = 0;
					for(int ii = i; ii < i + 4; ii++){  //找对子
						if(((remain >> ii) & 0x01L) > 0L){
							count++;
							card = card | (1L << ii);
							if(count == 2){
								numPairs++;
								if(numPairs == 2)
									return card;
								break;
							}
						}
					}
					break;
				}
			}
			remain = hands[seat] - card; // compute remain
			pair = findGroup(2, 1, normalizeSuits(remain)); //search next pair
		}
		return -1L;
	}
	
	/*
	 * 返回手牌中比pivot大的炸弹,无则返回-1
	 * seat为当前玩家
	 */
	public final long findQuad(byte seat, int pivot){
		long hand = normalizeSuits(hands[seat]);
		long card = 0L, limit = 0L;
		if(pivot > 2)
			limit = 15L << ((pivot-3) << 2);
		while((card = findGroup(4, 1, hand)) > -1L){
			hand = hand - card;
			hand = normalizeSuits(hand);
			if(card > limit){//只有大于给定pivot的炸弹才返回
				for(int i=0; i<54; i+=4){
					if(((card >> i) & 0x01L) > 0L){
						// The returned value is the rank's whole nibble, which is all four suit
						// bits.
						return 15L << i;
					}
				}				
			}
		}
		return -1L;
	}
	
	/*
	 * 返回大小王手牌集合,无则返回-1
	 * seat为当前玩家
	 */
	public final long findJokers(byte seat){
		// Both bits 52 and 53 must be set.
		if(((hands[seat] >> 52) & 0x03L) == 3L)
			return (1L << 52) | (1L << 53);
		return -1L;
	
	}
	
	/*
	 * 将cards中所有为0的(元素)去除,其它顺序前移
	 */
	public final void compactCards(){
		// Each zero slot takes the next nonzero code after it, so order is kept. For example,
		// [a,0,0,b] becomes [a,b,0,0]. The scan returns early once no nonzero code is left after
		// the current slot.
		for(int i=0; i<handSizes[0]; i++){
			if(cards[i] == 0){//用后面的非零元素补位
				for(int ii = i +1; ii < handSizes[0]; ii++){
					if(cards[ii] != 0){
						cards[i] = cards[ii];//找到后移
						cards[ii] = 0;//原来的位置置0
						break;
					}
					if(ii == handSizes[0] -1)
						return;
				}
			}
		}
	}
	
	/*
	 * 返回0号玩家所出的牌是否合法并能压过桌面上的牌
	 */
	public final boolean beatsTable(){
		// When no opponent has cards on the table, seat 0 is leading and any valid shape is
		// accepted. The bomb and rocket counts and the multiplier are updated here as a side
		// effect, so call this once per play.
		if(playedCards[2] <= 0L && playedCards[1] <= 0L){
			int chosen_rank;
			// rankOf returns -1 for an invalid shape, and any valid code is at least 1.
			if((chosen_rank = rankOf(playedCards[0])) > 0){//所选的牌为有效牌型
				int chosen_type = chosen_rank & 0x0f;
				if(chosen_type == 14 || chosen_type == 13){
					if(chosen_type == 14)
						rocketCount++;	//王炸
					else
						bombCount++;		//炸弹
					multiplier = multiplier<<1;					
				}
				return true;
			}
			return false;
		}
		// Seat 2's play is the one to beat; seat 1's is used only when seat 2 has nothing on the
		// table.
		long table_cards = playedCards[2];
		if(table_cards == 0L)
			table_cards = playedCards[1];
		
		int table_rank = rankOf(table_cards);
		int chosen_rank = rankOf(playedCards[0]);
		// A rocket beats anything, including a bomb.
		if((chosen_rank & 0x0f) == 14){
			rocketCount++;
			multiplier = multiplier<<1;
			return true;
		}
		// Nothing but a rocket beats a rocket.
		if((table_rank & 0x0f) == 14) 
			return false;
		if((chosen_rank & 0x0f) == 13){//出的是炸弹
			if((table_rank & 0x0f) < 13){	
				bombCount++;
				multiplier = multiplier<<1;
				return true;
			}
			// Bits 4 to 7 hold the rank, so the higher-ranked bomb wins.
			if(((chosen_rank >> 4) & 0x0f) > ((table_rank >> 4) & 0x0f)){// 炸弹对炸弹,点数大者胜
				bombCount++;
				multiplier = multiplier<<1;
				return true;
			}
			return false;
		}
		// Otherwise the type, the group count in bits 8 to 11 and a strictly higher lowest rank
		// are all required. A five-card straight cannot beat a six-card one because their counts
		// differ.
		if(((table_rank & 0x0f) == ((chosen_rank & 0x0f))) && (((chosen_rank >> 8) & 0x0f) == ((table_rank >> 8) & 0x0f))
				&& (((chosen_rank >> 4) & 0x0f) > ((table_rank >> 4) & 0x0f)))
			return true;
		return false;
	}
	
	/*
	 * 返回一手牌的牌型编码,无效牌型返回-1
	 * 低4位为牌型: 1:单张, 2:对子, 3:三张, 4:三带一, 5:三带二, 6:顺子, 7:连对, 8:飞机,
	 * 				9:飞机带单, 10:飞机带对, 11:四带二, 12:四带两对, 13:炸弹, 14:火箭
	 * 4-7位为牌型中最小的点数, 8-11位为连续的组数
	 */
	public final int rankOf(long card){
		long  ref = 0L,  result = 0L, chosen = 0L, trip = 0L, group = 0L;
		boolean okay = false;
		byte  count;
		int   rank = -1;
		// normalizeSuits keeps the number of cards in each nibble, so count is the number of cards
		// in the play.
		count = countBits(chosen = normalizeSuits(card));
		
		/* 
		 * 根据牌数确定可能的牌型,之后按顺序逐一尝试
		 */
		byte[] pair = new byte[8];
		pair[0] = pair[1] = pair[2] = pair[3] = pair[4] = pair[5] = pair[6] = pair[7] = 0;
		// Counts 0 to 4 are decided directly. Larger counts list the candidate types in pair,
		// which are tried in order, and counts with no case, such as 13, 17 and 19, leave pair
		// empty so the result is -1.
		switch (count) {
			case 0 : 
				return -1;
			case 1 : 
				rank = cardCodeOf(chosen, 1);
				return rank;
			case 2 : 
				// Two jokers form the rocket; its code 14 has no rank field.
				if(((chosen >> 52) & 3) == 3)//大小王
					return 14;
				if((result = findGroup(2, 1, chosen)) == -1L || (rank = cardCodeOf(result, 2)) == -1)
					return -1;
				return rank;
			case 3 : 
				if((result = findGroup(3, 1, chosen)) != -1L)
					return cardCodeOf(result, 3);
				return -1;
			case 4 : 
				// A four-card play needs at least three of one rank. findGroup(3) also matches a
				// full nibble, so four of a kind is then reported as a bomb (0xd) and anything
				// else as a trip with one kicker (type 4).
				if((trip = findGroup(3, 1, chosen)) == -1L)
					return -1;
				if((result = findGroup(4, 1, chosen)) == -1L)
					return cardCodeOf(trip, 4);
				return cardCodeOf(result, 0xd);
			case 5 : 
				pair[0] = 5;//三带二
				pair[1] = 6;//顺子
				break;
			case 6 : 
				pair[0] = 6;
				pair[1] = 7;
				pair[2] = 8;
				pair[3] = 0xb;
				break;
			case 7 : 
				pair[0] = 6;
				break;
			case 8 : 
				pair[0] = 6;
				pair[1] = 7;
				pair[2] = 9;
				pair[3] = 0xc;
				break;
			case 9 : 
				pair[0] = 6;
				pair[1] = 8;
				break;
			case 10 : 
				pair[0] = 6;
				pair[1] = 7;
				pair[2] = 0xa;
				break;
			case 11 : 
				pair[0] = 6;
				break;
			case 12 : 
				pair[0] = 6;
				pair[1] = 7;
				pair[2] = 8;
				pair[3] = 9;
				break;
			case 14 :
				pair[0] = 7;
				break;
			case 15 :
				pair[0] = 8;
				pair[1] = 0xa;
				break;
			case 16 :
				pair[0] = 7;
				pair[1] = 9;
				break;
			case 18 :
				pair[0] = 7;
				pair[1] = 8;
				break;
			case 20 :
				pair[0] = 7;
				pair[1] = 9;
				pair[2] = 0xa;
				break;
			default:
				break;
		}
	
		for(int j = 0; j < 8 && pair[j] != 0; j++){
			switch(pair[j]) {
				case 5 :  //三带二
					ref = chosen;
					rank = -1;
					if((trip = findGroup(3, 1, ref)) != -1L) {
						ref = normalizeSuits(ref - trip);
						if((result = findGroup(2, 1, ref)) != -1L && (ref - result) == 0L)
							rank = cardCodeOf(trip, 5);
					}
					break;
				case 6 :  //顺子
					ref = chosen;
					rank = -1;
					// Longer runs are tried first and the loop stops at the first run found; it is
					// valid only if nothing is left over. Example: a run starting at nibble 0 with
					// 5 cards gives (5<<8)|0x16 = 0x516.
					for (int ii = 12; ii >= 5; --ii) {
						if ((result = findGroup(1, ii, ref)) != -1L) {
							if((ref - result) == 0L)   //没有多余的牌
								rank = (ii<<8) | cardCodeOf(result, 6);
							break;
						}
					}
					break;
				case 7 :  //连对
					ref = chosen;					
					rank = -1;
					for (int ii = 10; ii >= 3; --ii) {
						if ((result = findGroup(2, ii, ref)) != -1L) {
							if((ref - result) == 0L)   //没有多余的牌
								rank = (ii<<8) | cardCodeOf(result, 7);
							break;
						}
					}
					break;
				case 8 :  //飞机
					ref = chosen;
					rank = -1;
					for (int ii = 6; ii >= 2; --ii) {
						if ((result = findGroup(3, ii, ref)) != -1L) {
							if((ref - result) == 0L)   //没有多余的牌
								rank = (ii<<8) | cardCodeOf(result, 8);
							break;
						}
					}
					break;
				case 9 :  //飞机带单
					ref = chosen;
					rank = -1;
					for (int ii = 5; ii >= 2; --ii) {
						// A chain of ii trips is valid only if exactly ii other cards remain;
						// those cards are not checked further.
						if ((result = findGroup(3, ii, ref)) != -1L) {
							if((ref - result) != 0L && countBits(ref - result) == ii ) //带的单牌数与组数相同
								rank = (ii<<8) | cardCodeOf(result, 9);
							break;
						}
					}
					break;
				case 10 :  //飞机带对
					ref = chosen;
					rank = -1;
					for (int ii = 4; ii >= 2; --ii) {
						if ((result = findGroup(3, ii, ref)) != -1L) {
							if((ref - result) != 0L){
								okay = true;
								group = result;
								// The first pass removes the trip chain, and each later pass
								// removes the pair just found. After ii passes the last pair found
								// must be all that is left.
								for (int jj = ii; jj >=1; --jj) {
									if((ref = normalizeSuits(ref - group)) == 0L
										|| (group = findGroup(2, 1, ref)) == -1L) {
										okay = false;
										break;
									}
								} // end for
								
								if (okay && (ref - group) == 0L) // 没有多余的牌
									rank = (ii<<8) | cardCodeOf(result, 0xa);
							}
							break;
						}
					}
					break;
				case 11 : //四带二
					ref = chosen;
					rank = -1;
					if ((result = findGroup(4, 1, ref)) != -1L) {
						if((ref - result) == 0L){   //没有带牌
							rank = -1;
						}
						else if(countBits(ref - result) == 2)
							rank = cardCodeOf(result, 0xb);
					}
					break;
				case 12 : //四带两对
					ref = chosen;
					rank = -1;
					if ((result = findGroup(4, 1, ref)) != -1L) {
						if((ref - result) != 0L){
							okay = true;
							group = result;
							// Two passes: the first removes the four of a kind, and the second
							// removes the first pair found. The second pair found must then be all
							// that remains.
							for (byte jj = 0; jj < 2; ++jj) {
								if((ref = normalizeSuits(ref - group)) == 0L
									|| (group = findGroup(2, 1, ref)) == -1L) {
									okay = false;
									break;
								}
							} // end for
							if (okay &&(ref - group) == 0L)
								rank = cardCodeOf(result, 0xc);
						}
					}
					break;
				default : 
					rank = 1;
			}
			if(rank != -1)
				return rank;
		}

		return -1;
	}
	
	//返回牌型编码:card中最小一张牌的点数放在4-7位,type为低4位的牌型
	private static int cardCodeOf(long card, int type){
		for (byte i = 0; i <52; i++) {
			// Example: bit 13 gives ((13/4)+1)<<4 = 0x40 before type is added. The lowest
			// card in the mask sets the rank.
			if(((card >> i) & 0x01L) > 0L)
				return (((i / 4) + 1) << 4) | type;
		}
		// Jokers get rank fields 14 and 15, above every normal rank from 1 to 13; an empty mask
		// gives -1.
		if(((card >> 52) & 0x01L) > 0L)
			return (14 << 4) | type;//小王
		if(((card >> 53) & 0x01L) > 0L)
			return (0x0f << 4) | type;//大王
		return -1;
	}
	
	// 在chosen中查找len组点数连续、每组size张的牌,返回其掩码,无则返回-1
	private static long findGroup(int size, int len, long chosen) {
		long compare = 0L;
		byte  unit = 0;
		// unit holds size low ones, for example 3 gives 0b111. It is repeated len times, once per
		// nibble.
		for (byte s = 0; s < size; ++s)
			unit = (byte) ((unit<<1) + 1);
		
		for (byte k = 0; k < len; ++k) {
			compare = (compare<<4) | unit;
		}
		// Single groups may start at nibble 0 to 13, which includes the joker nibble. Runs of len
		// above 1 have 13-len starting points, so for len 3 the last window starts at nibble 9 and
		// ends at nibble 11.
		int m =  (len == 1) ? 14 : 13 - len;
		for (byte u=0; u < m ; ++u) {
			if((compare & chosen) == compare)
				return compare;
			compare = compare << 4;
		}
		return -1L;
	}
	
	//返回手牌中的牌总数
	private static byte countBits(long card){
		byte num	= 0;
		// Only bits 0 to 53 are counted.
		for (int i = 0; i < 54; i++) {
			if( ((card >> i) & 0x01L ) > 0L )	//count cards
				num++;
		}
		return num;
	}

	//将每个点数的牌按张数移到该组四位的低位,大小王不变
	private static long normalizeSuits(long cards){
		long block = 0L;
		for(byte i=0; i<13; i++){
			block = 0L;
			// Each case lists the nibble values with that many bits set. For example, 0b1010 holds
			// two cards and becomes 0b0011, and an empty nibble stays 0.
			switch((byte)((cards>>(i<<2))&0x0f)){  //该点数的四位
				case 1:
				case 2:
				case 4:
				case 8:
					block = 1L;
					break;
				case 3:
				case 5:
				case 6:
				case 9:
				case 10:
				case 12:
					block = 3L;
					break;
				case 7:
				case 11:
				case 13:
				case 14:
					block = 7L;
					break;
				case 15:
					block = 15L;
			}
			// Only the 13 rank nibbles are rewritten; bits 52 and above pass through unchanged.
			cards = cards & (~(15L << (i<<2))); //清零当前四个位置后,再写入
			cards = cards | (block<<(i<<2)); 
		}
		return cards;
	}
	
	private void clearCardCodes() {
		for (int i=0; i<20; i++)
			cards[i] = 0;
	}
	
	private void clearSavedCards() {
		for (int i=0; i<20; i++)
			savedCards[i] = 0;
	}
	
	public final void takeBottomCards(){
		// Every seat goes back to 17, then the landlord's count is raised to 20 below.
		for (int i=0; i<3; i++) 
			handSizes[i] = 17;
		// The deck bits are disjoint from the hand, so + acts as OR. leadSeat must already be a
		// seat, not -1.
		hands[leadSeat] += deck;//将底牌加到地主的手牌
		// Seat 0's codes in cards must be rebuilt when it gains the three bottom cards.
		if(leadSeat == 0){//0号玩家手牌发生改变,需要重新编码
			clearCardCodes();
			encodeHand();
			handSizes[0] = 20;
		}else
			handSizes[leadSeat] = 20;
	}
	
	/**
	 * Looks at the two other seats, for example bids[2] and then bids[1] for seat 0. The result is
	 * -1 when neither has bid yet, because clearBids sets every bid to -1.
	 */
	private int highestOtherBid(int seat) {
	      int hb = -1;
	      for (int j = 1; j < 3; ++j)
	         if (bids[(seat-j+3)%3] > hb)
	            hb = bids[(seat-j+3)%3];
	      return hb;
	}
	
	// 根据手牌和底牌中高位大牌的数量决定叫分
	public final void chooseBid(int seat) {
		// The count covers the seat's hand plus the three bottom cards, from bit 48 up, so it
		// includes the four bit-48 cards and both jokers.
		switch (HandPlayer.CountInRange(hands[seat]+deck,48,52+2)) {
		case 0 : bids[seat] = 0; break;
		case 1 : bids[seat] = GameScreen.randomInRange(0, 1); break;
		case 2 : bids[seat] = GameScreen.randomInRange(0, 2); break;
		case 3 : bids[seat] = GameScreen.randomInRange(dealer == seat ? 0  :1, 2); break;
		case 4 : 
		case 5 : 
		// Bids 3 unless another seat already bid 3. Counts above 6 match no case, so the bid keeps
		// its earlier value.
		case 6 : if (highestOtherBid(seat) != 3) bids[seat] = 3; else bids[seat] = 0;
		}
		// A bid not above the best other bid becomes 0, which also turns a still-unset -1 into 0.
		// For example, if another seat bid 2 and this seat rolls 2, it ends at 0.
		if(bids[seat] <= highestOtherBid(seat))
			bids[seat] = 0;//不高于其它家的叫分则不叫
	}
	
	public final void scoreRound(int winner){
		if (leadSeat == -1) // incomplete game
		return;
		
		if(bids[leadSeat] == 0)
			bids[leadSeat] = 1;//叫分为0时按1分计算
		// Spring applies when the landlord wins and neither farmer ever played. Counter-spring
		// applies when the farmers win and the landlord played at most once.
		if(winner == leadSeat){
			if(playCounts[(leadSeat+1)%3] == 0 && playCounts[(leadSeat+2)%3] == 0){
				springState = 1;
				multiplier = multiplier<<1;  // spring doubles the multiplier
			}
		}else if(playCounts[leadSeat] <= 1){
				springState = -1;
				multiplier = multiplier<<1;       // counter-spring doubles the multiplier
		}

		// The landlord gains or loses twice the per-farmer amount, so the three deltas sum to 0.
		// Example: bid 3, one bomb and a spring give multiplier 4, so the landlord gets +24 and
		// each farmer -12.
		if(winner == leadSeat){//地主胜
			for(byte i=0; i<3; i++){
				if(i == leadSeat){
					scores[i] =  scores[i] + (2 * bids[leadSeat]) * multiplier;           //加分两倍
					deltas[i] =  (2 * bids[leadSeat]) * multiplier;
				}else{
					scores[i] = scores[i] - bids[leadSeat] * multiplier;
					deltas[i] = 0 - bids[leadSeat] * multiplier;
				}
			}
		}else{//农民胜
			for(byte i=0; i<3; i++){
				if(i == leadSeat){
					scores[i] = scores[i] - (2 * bids[leadSeat]) * multiplier;          //减分两倍
					deltas[i] = 0 - (2 * bids[leadSeat]) * multiplier;
				}else{
					scores[i] = scores[i] +  bids[leadSeat] * multiplier;
					deltas[i] = bids[leadSeat] * multiplier;
				}
			}
		}			
		
		labels[0] =  "\u53eb\u5206";
		labels[1] =  "\u706b\u7bad";
		labels[2] =  "\u70b8\u5f39";
		// The spring slot stays empty unless springState is nonzero.
		labels[3] =  "";
		
		switch (springState) {
		case -1 : labels[3] = "\u53cd\u6625"; break;
		case 1 : labels[3] = "\u6625\u5929"; break;
		default : 
		}
		
		// This reads the bid after the 0-to-1 adjustment above.
		summary[0] = bids[leadSeat];
		summary[1] = rocketCount;
		summary[2] = bombCount;

	}
	
}
