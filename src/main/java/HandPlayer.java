/**
 * Chooses which cards one of three seats plays; a hand is a long with four bits per rank for ranks
 * 0 to 12, plus bits 52 and 53 for two cards above rank 12. SuitAnalysis splits the hand into
 * runs, fours, triples, pairs, singles, rank-12 and high cards in m_aCategories and counts the
 * groups. Store removes the chosen cards, writes the hand back to the shared Table and records per
 * play type the top rank this hand could still show, which other seats read in cannotBeBeaten.
 * choosePlay sets m_nThisCard from these groups, the other seats' state and m_nStrategy; 0 means
 * pass.
 */
public final class HandPlayer 
{
   /**
    * The cards still held, in the bit layout above; set by LoadHand and by Store, and read by
    * every analysis step.
    */
   private long m_longHand = 0;
   /**
    * The cards chosen for the next play, built by choosePlay and its helpers and removed from the
    * hand by Store; 0 means pass.
    */
   public long m_nThisCard = 0;
   /**
    * Card counts of the remaining hand and of the last play, recomputed by LoadHand and Store with
    * CountCards.
    */
   private int m_nTotalCards = 0, m_nThisCards = 0;
   /**
    * Groups of the analysed hand: 0 the cards in bits 52–53, 1 the rank-12 cards, 2 fours, 3
    * triples, 4 pairs, 5 singles, 6–8 triple runs, 9–11 pair runs, 12–15 single runs. Each entry
    * is a subset of the hand in the same bit layout; runs are taken out of the hand before the
    * later kinds are split.
    */
   private long m_aCategories[] = new long[ 16 ];
   /**
    * Per-rank bonus for ranks 0–11, rebuilt by AssessCombinations from the current split and read
    * by scoreHoldings to price breaking a pair or triple when a run is chosen.
    */
   private int m_aRankBonus[] = new int[ 12 ];
   /**
    * Group counts per kind, indexed like m_aCategories 0–5, then 6 for triple runs, 7 for pair
    * runs and 8 for single runs; the rank-12 and high-card kinds count as at most one group each.
    */
   private int m_aSuitQuantity[] = new int[ 9 ];
   /**
    * Highest rank this hand could show for each play type from PlayTypeFromSuitType, -1 when the
    * type is absent; every entry is 15 when the hand holds a four and 16 when it holds both cards
    * of bits 52–53.
    */
   private int m_aFullHandRankBase[] = new int[ 7 ];
   /**
    * m_nSuitQuantityCount is the number of groups, so the plays needed if each group goes alone;
    * m_nLongSuitQuantityCount is that number after each triple, triple run or set of three rank-12
    * cards absorbs spare pairs or singles as kickers.
    */
   private int m_nSuitQuantityCount = 0, m_nLongSuitQuantityCount = 0;
   /**
    * Selects behaviour in choosePlay and its helpers; values 2 to 8 have their own branches there,
    * any other value takes the default path.
    */
   public int m_nStrategy = 0;
   /**
    * Shared table holding every seat's hand, last play, counts, leadSeat and the three HandPlayer
    * objects; Store writes this seat's entries.
    */
   private Table m_pDeal;
   /**
    * This seat, 0 to 2; partner and opponent seats are found by adding 1 or 2 modulo 3 and
    * comparing with m_pDeal.leadSeat.
    */
   private int m_nPosition;

   public HandPlayer( Table pDeal, int nPosition )
   {
      m_pDeal = pDeal;
      m_nPosition = nPosition;
   }

   /**
    * Clears all analysis so choosePlay and other seats' cannotBeBeaten see an empty hand;
    * m_nThisCard and the card counts are left as they were.
    */
   public final void Reset()
   {
      for( int a = 0; a < m_aCategories.length; a++ )
         m_aCategories[ a ] = 0;

      fillArray( m_aRankBonus, 0  );
      fillArray( m_aSuitQuantity, 0 );
      // -1 marks every play type as absent, which any real rank passes in the >= tests of
      // cannotBeBeaten.
      fillArray( m_aFullHandRankBase, -1 );

      m_longHand = 0;

      m_nSuitQuantityCount = 0;
      m_nLongSuitQuantityCount = 0;
   }

   /**
    * Reads this seat's hand from the table and analyses it, but leaves m_aFullHandRankBase as it
    * was; only Store fills that array.
    */
   public final void Load()
   {
      LoadHand();
      SuitAnalysis();
   }
//------------------------------------------------------------------

   public final void LoadHand()
   {
      // Takes this seat's hand from the table and recounts it.
      m_longHand = m_pDeal.hands[ m_nPosition ];
      m_nTotalCards = CountCards( m_longHand );

      // Clears the previous play so a Store with nothing chosen subtracts nothing.
      m_nThisCard = 0;
      m_nThisCards = 0;
   }
//------------------------------------------------------------------

   public final void Store()
   {
      // Seat 0 reads its play and its hand from the table rather than from the fields choosePlay
      // sets; the other seats use their own m_nThisCard and m_longHand.
      if( m_nPosition == 0 )
         m_nThisCard = m_pDeal.playedCards[ 0 ];
      
      if( m_nPosition == 0 )
         m_longHand = m_pDeal.hands[ 0 ];

      // The play must be a subset of the hand for the subtraction to clear exactly its bits; a
      // pass of 0 leaves the hand unchanged.
      m_longHand -= m_nThisCard;

      // Writes hand, play and counts back so the table and the other seats see the state after
      // this play.
      m_pDeal.hands[ m_nPosition ] = m_longHand;
      m_pDeal.playedCards[ m_nPosition ] = m_nThisCard;

      m_nTotalCards = CountCards( m_longHand );
      m_nThisCards = CountCards( m_nThisCard );

      m_pDeal.handSizes[ m_nPosition ] = m_nTotalCards;
      m_pDeal.lastCards[ m_nPosition ] = m_nThisCards;

      //now analyze the remaining hand
      SuitAnalysis();

      int nBest;

      // m_aCategories[0] only ever holds bits 52 and 53, so the shift leaves 0 to 3 and 3 means
      // both cards. Every entry becomes 16, which only RankOfSuitFromSuitType's result for that
      // same pair reaches, so against this hand no other group passes cannotBeBeaten.
      if( m_aCategories[ 0 ] >> 52 == 3 )//both cards above rank 12
      {
         m_aFullHandRankBase[ 0 ] = 16;
         m_aFullHandRankBase[ 1 ] = 16;
         m_aFullHandRankBase[ 2 ] = 16;
         m_aFullHandRankBase[ 3 ] = 16;
         m_aFullHandRankBase[ 4 ] = 16;
         m_aFullHandRankBase[ 5 ] = 16;
         m_aFullHandRankBase[ 6 ] = 16;

         return;
      }

      // Fours among ranks 0–11 and all four rank-12 cards both count. A four makes every entry 15,
      // below the 16 of the high pair, so that pair still passes against it.
      nBest = FindTopSuit( m_aCategories[ 2 ] + m_aCategories[ 1 ], 4 );
      m_aFullHandRankBase[ 0 ] = nBest;
      // Without a four FindTopSuit gives -1, and entry 0 keeps that value.
      if( nBest > -1 )
      {
         m_aFullHandRankBase[ 0 ] = 15;
         m_aFullHandRankBase[ 1 ] = 15;
         m_aFullHandRankBase[ 2 ] = 15;
         m_aFullHandRankBase[ 3 ] = 15;
         m_aFullHandRankBase[ 4 ] = 15;
         m_aFullHandRankBase[ 5 ] = 15;
         m_aFullHandRankBase[ 6 ] = 15;
         return;
      }

      // Entries 1 to 6 store the highest rank this hand could show in each type; -1 means the type
      // is absent. cannotBeBeaten in other hands reads these values.
      m_aFullHandRankBase[ 1 ] = FindTopSuit( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3 );
      // Triples may come from triple runs, plain triples or three or four rank-12 cards; the set
      // is a superset of entry 1's, so entry 2 is never lower than entry 1.
      m_aFullHandRankBase[ 2 ] = FindTopSuit( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ] + m_aCategories[ 3 ] + m_aCategories[ 1 ], 3 );

      // Pair runs only; plain pairs are covered by entry 4.
      m_aFullHandRankBase[ 3 ] = FindTopSuit( m_aCategories[ 9 ] + m_aCategories[ 10 ] + m_aCategories[ 11 ], 2 );
      // Any rank up to 12 with two or more cards counts, including cards inside triples, fours and
      // runs, because the whole hand minus the high cards is searched.
      m_aFullHandRankBase[ 4 ] = FindTopSuit( m_longHand - m_aCategories[ 0 ], 2 );
      // Highest rank touched by a stored single run, -1 when no run was stored.
      m_aFullHandRankBase[ 5 ] = FindTopSuit( m_aCategories[ 12 ] + m_aCategories[ 13 ] + m_aCategories[ 14 ] + m_aCategories[ 15 ], 1 );
      // A lone high card gives 12 plus its two-bit value: bit 52 alone gives 13 and bit 53 alone
      // gives 14. Both together were handled above, so the value 3 never reaches here; otherwise
      // the highest held rank up to 12.
      m_aFullHandRankBase[ 6 ] = ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) > 0 ? 12 + ( int )( ( m_aCategories[ 0 ] >> 52 )& 3 ) : FindTopSuit( m_longHand - m_aCategories[ 0 ], 1 );
   }
//------------------------------------------------------------------

   private void SuitAnalysis()
   {
      // Greedily picks single runs, then pair runs, then triple runs, removing each from a working
      // copy of the hand, then splits what is left into the six basic kinds and counts groups and
      // kicker merges. Each run pass calls SplitSuits and AssessCombinations on the current
      // remainder because the bonuses depend on what earlier runs took.
      int n, i, start, nCombo, nValue, nLength, nSpareCard;
      long longSuits, weight, pick;
      // Working copy; m_longHand itself is not changed here.
      long longHand = m_longHand;

      // All 16 entries are cleared because SplitSuits clears only 0–5, and the run slots would
      // otherwise keep the previous analysis.
      clearArray( m_aCategories, 0, 0, m_aCategories.length );

      //up to 4 runs of single cards
      for( n = 0; n < 4; n++ )
      {
         SplitSuits( longHand );
         AssessCombinations();
         // Runs draw only from triples, pairs and singles, so fours, rank-12 and high cards never
         // enter a run.
         longSuits = m_aCategories[ 3 ] + m_aCategories[ 4 ] + m_aCategories[ 5 ];
         weight = 0;
         nCombo = 0;

         // Tries each length from 12 down to 5 and each start; since nEnd - nStart equals the
         // length, PickFromRun tests only a run beginning exactly at start.
         for( i = 12; i >= 5; i-- )//run length
         {
            for( start = 0; start < ( 13 - i ); start++ )//starting rank
            {
               pick = PickFromRun( longSuits, 1, i, start, start + i, 0 );

               if( pick == -1 )
                  continue;

               // Score is run length minus the bonus of the pairs and triples it would break; mask
               // 12 has bits 2 and 3, selecting ranks that hold two or three cards. Example: a
               // 5-rank run through a lone pair at rank 3, bonus 2, scores 5 - 2 = 3.
               nValue = i - scoreHoldings( pick, 12, longHand );

               // Only a strictly higher score replaces the best, so among equal scores the longest
               // run and then the lowest start wins, and a score of 0 or less is never taken.
               if( nValue <= nCombo )
                  continue;

               nCombo = nValue;
               weight = pick;
            }
         }

         if( weight == -1 )
            break;

         // Stores the chosen run in slots 12–15 in order; when no run scored above 0, weight is
         // still 0, so the slot stays empty and the hand is unchanged for the next pass.
         m_aCategories[ n + 12 ] = weight;
         longHand -= weight;
      }

      //up to 3 runs of pairs
      for( n = 0; n < 3; n++ )
      {
         SplitSuits( longHand );
         AssessCombinations();
         // Pair runs draw from triples and pairs and take two cards per rank, so a triple in the
         // run leaves one card behind.
         longSuits = m_aCategories[ 3 ] + m_aCategories[ 4 ];
         weight = 0;
         nCombo = 0;

         for( i = 10; i >= 3; i-- )//run length
         {
            for( start = 0; start < ( 13 - i ); start++ )//starting rank
            {
               pick = PickFromRun( longSuits, 2, i, start, start + i, 0 );

               if( pick == -1 )
                  continue;

               // nValue is the bonus of ranks holding three cards (mask 8) and nLength that of
               // ranks holding two (mask 4); the run is worth the pairs it uses minus the triples
               // it breaks. Example: ranks 2 and 4 as lone pairs (bonus 2 each) and rank 3 as a
               // lone triple (bonus 3) score 2 + 2 - 3 = 1.
               nValue = scoreHoldings( pick, 8, longHand );
               nLength = scoreHoldings( pick, 4, longHand );
               nSpareCard = nLength - nValue;

               // Strictly higher only, so ties keep the longer run and lower start, and a score of
               // 0 or less is never taken.
               if( nSpareCard <= nCombo )
                  continue;

               nCombo = nSpareCard;
               weight = pick;
            }
         }

         if( weight == -1 )
            break;

         // Slots 9–11 in order; a pass that finds nothing leaves its slot 0 and the hand
         // unchanged.
         m_aCategories[ n + 9 ] = weight;
         longHand -= weight;
      }

      //runs of triples
      i = 0;
      // Triple runs are taken from length 6 down to 2 without scoring, and each run found goes
      // into the next slot from 6 and is removed. Fours, rank-12 and high cards are excluded
      // through the categories of the last split, which removing runs of pairs and triples does
      // not change.
      for( n = 6; n >= 2; n-- )
      {
         for( start = 0; start < ( 13 - n ); start++ )//starting rank
         {
            pick = PickFromRun( longHand - m_aCategories[ 0 ] - m_aCategories[ 1 ] - m_aCategories[ 2 ]
            , 3, n, start, start + n, 0 );

            if( pick == -1 )
               continue;

            m_aCategories[ i + 6 ] = pick;
            longHand -= pick;
            i++;
         }
      }

      // Splits the cards no run took into the six basic kinds for counting and for choosePlay.
      SplitSuits( longHand );

      m_aSuitQuantity[ 6 ] = 0;
      for( n = 6; n < 9; n++ )
         if( m_aCategories[ n ] != 0 )
            m_aSuitQuantity[ 6 ]++;

      m_aSuitQuantity[ 7 ] = 0;
      for( n = 9; n < 12; n++ )
         if( m_aCategories[ n ] != 0 )
            m_aSuitQuantity[ 7 ]++;

      m_aSuitQuantity[ 8 ] = 0;
      for( n = 12; n < 16; n++ )
         if( m_aCategories[ n ] != 0 )
            m_aSuitQuantity[ 8 ]++;

      // Bits divided by cards per group give group counts, since SplitSuits places only ranks with
      // exactly that many cards in each of kinds 2–5; the rank-12 and high-card kinds count as one
      // group whatever their size.
      m_aSuitQuantity[ 5 ] = CountInRange( m_aCategories[ 5 ], 0, 48 );
      m_aSuitQuantity[ 4 ] = CountInRange( m_aCategories[ 4 ], 0, 48 ) / 2;
      m_aSuitQuantity[ 3 ] = CountInRange( m_aCategories[ 3 ], 0, 48 ) / 3;
      m_aSuitQuantity[ 2 ] = CountInRange( m_aCategories[ 2 ], 0, 48 ) / 4;
      m_aSuitQuantity[ 1 ] = m_aCategories[ 1 ] == 0 ? 0 : 1;
      m_aSuitQuantity[ 0 ] = m_aCategories[ 0 ] == 0 ? 0 : 1;

      m_nSuitQuantityCount = 0;
      for( n = 0; n < 9; n++ )
         m_nSuitQuantityCount += m_aSuitQuantity[ n ];

      // Starts equal to the group count and loses one for each triple, triple run or set of three
      // rank-12 cards that can take spare groups as kickers.
      m_nLongSuitQuantityCount = m_nSuitQuantityCount;

      // Spare groups usable as kickers: plain singles and pairs, plus a lone high card or one or
      // two rank-12 cards, added below.
      int nSpareSingles = m_aSuitQuantity[ 5 ];
      int nSparePairs = m_aSuitQuantity[ 4 ];

      if( CountInRange( m_aCategories[ 0 ], 52, 54 ) == 1 )
         nSpareSingles++;

      // Rank-12 cards: one is a spare single, two a spare pair, three act as a triple taking a
      // pair or else a single, four stay a group of their own.
      switch( CountInRange( m_aCategories[ 1 ], 48, 52 ) )
      {
      case 1:
         nSpareSingles++;
         break;
      case 2:
         nSparePairs++;
         break;
      case 3:
         if( nSparePairs > 0 )
         {
            nSparePairs--;
            m_nLongSuitQuantityCount--;
         }
         else
            if( nSpareSingles > 0 )
            {
               nSpareSingles--;
               m_nLongSuitQuantityCount--;
            }
         break;
      default:
         break;
      }

      // Triple runs fill slots from 6 without gaps, so the first m_aSuitQuantity[6] slots are
      // them. A run of k triples needs k spare pairs, or else k singles, to merge into one play.
      // Example: a run of two triples with three spare singles and one pair uses two singles and
      // saves one play.
      for( n = 0; n < m_aSuitQuantity[ 6 ]; n++ )
      {
         i = CountInRange( m_aCategories[ n + 6 ], 0, 48 ) / 3;

         if( nSparePairs >= i )
         {
            nSparePairs -= i;
            m_nLongSuitQuantityCount--;
         }
         else
            if( nSpareSingles >= i )
            {
               nSpareSingles -= i;
               m_nLongSuitQuantityCount--;
            }
      }

      // Each plain triple then takes one spare pair, or else one single, merging two groups into
      // one play.
      for( n = 0; n < m_aSuitQuantity[ 3 ]; n++ )
         if( nSparePairs > 0 )
         {
            nSparePairs--;
            m_nLongSuitQuantityCount--;
         }
         else
            if( nSpareSingles > 0 )
            {
               nSpareSingles--;
               m_nLongSuitQuantityCount--;
            }
   }
//------------------------------------------------------------------

   public final void choosePlay( int cardPlayed, int nPlayedBy )
   {
      // Sets m_nThisCard for this turn. nPlayedBy == -1 means this seat leads; otherwise
      // cardPlayed encodes the set to beat, with its kind in bits 0–3, rank in bits 4–7 and run
      // length in bits 8–11, as the switches below read it.
      long nCard;

      // Leading: the checks run from finishing outright, through unbeatable groups and helping a
      // partner or blocking an opponent near the end, to LeadDefault.
      if( nPlayedBy == -1 )
      {
         //leading: the whole hand at once if possible
         if( m_nSuitQuantityCount == 1 )
         {
            // One group left: play it all.
            m_nThisCard = m_longHand;
            return;
         }

         // One play after kickers: the tests below check whether the whole hand is one triple or
         // run of triples with its kickers before leading it all.
         if( m_nLongSuitQuantityCount == 1 )
         {
            boolean bWhole;

            whole:
            {
               if( m_nSuitQuantityCount == 1 )
               {
                  bWhole = true;
                  break whole;
               }

               // One triple plus exactly one other card, or plus two cards that are a pair or two
               // rank-12 cards. Example: a triple and a pair make 5 cards, 5 - 3 = 2 and
               // m_aSuitQuantity[4] is 1.
               if( m_aSuitQuantity[ 3 ] == 1 )
               {
                  if( m_nTotalCards - 3 == 1 )
                  {
                     bWhole = true;
                     break whole;
                  }

                  if( m_nTotalCards - 3 == 2 && ( m_aSuitQuantity[ 4 ] == 1 || CountInRange( m_aCategories[ 1 ], 48, 52 ) == 2 ) )
                  {
                     bWhole = true;
                     break whole;
                  }
               }

               // Three rank-12 cards act as the triple, with one extra card or one pair.
               if( CountInRange( m_aCategories[ 1 ], 48, 52 ) == 3 )
               {
                  if( m_nTotalCards - 3 == 1 )
                  {
                     bWhole = true;
                     break whole;
                  }

                  if( m_nTotalCards - 3 == 2 && m_aSuitQuantity[ 4 ] == 1 )
                  {
                     bWhole = true;
                     break whole;
                  }
               }

               bWhole = false;

               // For the first non-empty triple-run slot with k triples, the hand must hold
               // exactly k other cards, or 2k other cards made of k pairs with a rank-12 pair
               // counting as one. Example: a run of two triples in 10 cards leaves 4 = 2 << 1, so
               // two pairs are needed.
               for( int n = 6; n < 9; n++ )
               {
                  int nTriples = CountInRange( m_aCategories[ n ], 0, 48 ) / 3;

                  if( nTriples != 0 )
                  {
                     bWhole = m_nTotalCards - nTriples * 3 == nTriples
                     || ( m_nTotalCards - nTriples * 3 == nTriples << 1
                     && m_aSuitQuantity[ 4 ] + ( CountInRange( m_aCategories[ 1 ], 48, 52 ) == 2 ? 1 : 0 ) == nTriples );
                     break;
                  }
               }
            }

            if( bWhole )
            {
               m_nThisCard = m_longHand;
               return;
            }
         }

         // Two groups, or two plays after kickers, including both cards of bits 52–53: lead that
         // pair, leaving one play.
         if( ( m_nSuitQuantityCount == 2 || m_nLongSuitQuantityCount == 2 ) && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) == 3 )
         {
            m_nThisCard = m_aCategories[ 0 ];
            return;
         }

         //count the groups nobody can beat
         int nSafe = 0;

         // Walks all 16 kinds and leaves in m_nThisCard the last group found that cannotBeBeaten
         // accepts. For kinds 2–5 with several groups it peels them from the highest down until
         // one passes, so nCard > 0 after the loop marks a group that passed.
         for( int n = 0; n < 16; n++ )
         {
            if( n >= 2 && n <= 5 && m_aSuitQuantity[ n ] > 1 )
            {
               long longRest = m_aCategories[ n ];

               for( nCard = ProbableSuit( n, longRest, 0, 12, 1 ); nCard > 0 && !cannotBeBeaten( n, nCard ); nCard = ProbableSuit( n, longRest, 0, 12, 1 ) )
                  longRest -= nCard;

               if( nCard > 0 )
               {
                  m_nThisCard = nCard;
                  nSafe++;
               }
            }
            else
               if( m_aCategories[ n ] != 0 && cannotBeBeaten( n, m_aCategories[ n ] ) )
               {
                  m_nThisCard = m_aCategories[ n ];
                  nSafe++;
               }
         }

         // When at most one group is not counted unbeatable, lead the last unbeatable group
         // recorded above. Example: three groups with two unbeatable gives 2 + 1 >= 3.
         if( nSafe + 1 >= m_nSuitQuantityCount )
            return;

         // Clears the candidate so that m_nThisCard == 0 below tells whether a later branch chose
         // anything.
         m_nThisCard = 0;

         if( m_nSuitQuantityCount == 3 )
         {
            // With both high cards among three groups, LeadDefault plays, and it reaches the high
            // pair only as its last choice.
            if( ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) == 3 )
            {
               LeadDefault();
               return;
            }

            // A four plus exactly two other cards, two pairs, or one pair and two rank-12 cards
            // makes the whole hand one four-with-extras set; it is led whole only when the four
            // cannot be beaten, else LeadDefault chooses.
            if( m_aSuitQuantity[ 2 ] == 1 )
            {
               boolean bRest = m_nTotalCards - 4 == 2
               || m_nTotalCards - 4 == 4 && m_aSuitQuantity[ 4 ] == 2
               || m_nTotalCards - 4 == 4 && m_aSuitQuantity[ 1 ] == 1 && m_aSuitQuantity[ 4 ] == 1;

               if( bRest )
               {
                  if( !cannotBeBeaten( 2, m_aCategories[ 2 ] ) )
                     LeadDefault();
                  else
                     m_nThisCard = m_longHand;

                  return;
               }
            }
         }

         //partner holds a single combination: lead something it can beat
         if( m_nPosition != m_pDeal.leadSeat )
         {
            // The partner is the first of the next two seats that is not the lead seat.
            int nPartner = 0;

            for( int n = 1; n < 3; n++ )
               if( ( m_nPosition + n ) % 3 != m_pDeal.leadSeat )
               {
                  nPartner = ( m_nPosition + n ) % 3;
                  break;
               }

            HandPlayer pPartner = m_pDeal.players[ nPartner ];

            // Helps the partner only when the lead seat does not play right after this seat, or
            // when the lead seat still holds more than one group.
            if( pPartner.m_nSuitQuantityCount == 1 && ( ( m_nPosition + 1 ) % 3 != m_pDeal.leadSeat || m_pDeal.players[ m_pDeal.leadSeat ].m_nSuitQuantityCount > 1 ) )
            {
               int nType = -1;

               // The partner's only group: its kind is its first non-empty slot and nRank the
               // lowest rank below 12 in that slot.
               for( int n = 0; n < 16; n++ )
                  if( pPartner.m_aCategories[ n ] > 0 )
                  {
                     nType = n;
                     break;
                  }

               int nRank = 0;

               for( int n = 0; n < 12; n++ )
                  if( ( ( pPartner.m_aCategories[ nType ] >> ( n << 2 ) ) & 0xf ) > 0 )
                  {
                     nRank = n;
                     break;
                  }

               switch( nType )
               {
               case 0:
                  // Partner's group is a lone high card: lead every card of this hand's lowest
                  // held rank up to 12. Both high cards make the test fail, and nothing is led
                  // here.
                  if( ( ( pPartner.m_aCategories[ 0 ] >> 52 ) & 3 ) != 3 && ( nCard = findCardsOfCount( m_longHand, 1, 0, 13, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }
                  break;
               case 1:
               {
                  // Partner holds one to three rank-12 cards: lead every card of the lowest rank
                  // below 12 holding at least that many. Example: with two rank-12 cards at the
                  // partner, the lowest rank here holding two or more cards is led.
                  int nCount = CountInRange( pPartner.m_aCategories[ 1 ], 48, 52 );

                  if( nCount >= 1 && nCount <= 3 && ( nCard = findCardsOfCount( m_longHand, nCount, 0, 12, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }
                  break;
               }
               case 3:
                  // Partner's only group is a triple of rank nRank: lead a lower rank holding
                  // three or more cards, else fall through to a lower pair.
                  if( ( nCard = findCardsOfCount( m_longHand, 3, 0, nRank, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }
                  // falls through to the pair search
               case 4:
                  // A lower rank with at least two cards; findCardsOfCount returns all of that
                  // rank's cards, so a triple there goes out whole.
                  if( ( nCard = findCardsOfCount( m_longHand, 2, 0, nRank, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }
                  break;
               case 5:
                  // Partner's only group is a single: lead all cards of the lowest rank below it.
                  if( ( nCard = findCardsOfCount( m_longHand, 1, 0, nRank, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         //an opponent holds a single combination
         int nSingle = -1;

         // Finds the first of the next two seats that is down to one group.
         for( int n = 1; n < 3; n++ )
            if( m_pDeal.players[ ( m_nPosition + n ) % 3 ].m_nSuitQuantityCount == 1 )
            {
               nSingle = ( m_nPosition + n ) % 3;
               break;
            }

         // Acts only when that seat is an opponent: it is the lead seat, or this seat is.
         if( nSingle != -1 && ( m_pDeal.leadSeat == nSingle || m_nPosition == m_pDeal.leadSeat ) )
         {
            HandPlayer pLast = m_pDeal.players[ nSingle ];
            int nType = 0;
            int nRankBase = 0;

            // Reads that seat's only group as a play type and takes that type's top rank from the
            // seat's last Store.
            for( int n = 0; n < 16; n++ )
               if( pLast.m_aCategories[ n ] > 0 )
               {
                  nType = PlayTypeFromSuitType( n, pLast.m_aCategories[ n ] );
                  nRankBase = pLast.m_aFullHandRankBase[ nType ];
                  break;
               }

            // Only a lone pair (type 4) or lone single (type 6) is handled here.
            if( nType == 4 || nType == 6 )
            {
               // One card left: a long combination, else the lowest single at or above its top
               // rank or any low pair by FindLowCard's tiers, else a strong group.
               if( pLast.m_nTotalCards == 1 )
               {
                  if( LeadLongCombination() )
                     return;

                  if( ( nCard = FindLowCard( nRankBase, 0, true, true ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }

                  if( LeadStrongCards() )
                     return;
               }

               // Two cards left: a long combination, else a low single of any rank or a pair at or
               // above its pair rank, else every card of the lowest rank below that rank, else a
               // strong group.
               if( pLast.m_nTotalCards == 2 )
               {
                  if( LeadLongCombination() )
                     return;

                  if( ( nCard = FindLowCard( 0, nRankBase, true, true ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }

                  if( ( nCard = findCardsOfCount( m_longHand, 1, 0, nRankBase, true, 0 ) ) != -1 )
                  {
                     m_nThisCard = nCard;
                     return;
                  }

                  if( LeadStrongCards() )
                     return;
               }
            }
         }

         // As a non-lead seat: a long combination first; then, if the lead seat holds no pairs,
         // this hand's lowest pair, and if it holds no singles and a low single exists here, that
         // single instead. FindLowCard's -1 fails the nCard > 0 test.
         if( m_nPosition != m_pDeal.leadSeat )
         {
            if( LeadLongCombination() )
               return;

            nCard = 0;

            if( m_pDeal.players[ m_pDeal.leadSeat ].m_aCategories[ 4 ] == 0 )
               nCard = FindLowCard( 0, 0, false, true );

            if( m_pDeal.players[ m_pDeal.leadSeat ].m_aCategories[ 5 ] == 0 && FindLowCard( 0, 0, true, false ) != -1 )
               nCard = FindLowCard( 0, 0, true, false );

            if( nCard > 0 )
            {
               m_nThisCard = nCard;
               return;
            }
         }

         // With two groups, lead in this order: long combination, high cards, rank-12 cards, then
         // the highest four, pair or single.
         if( m_nSuitQuantityCount == 2 )
         {
            if( LeadLongCombination() )
               return;

            if( m_aCategories[ 0 ] != 0 )
            {
               m_nThisCard = m_aCategories[ 0 ];
               return;
            }

            if( m_aCategories[ 1 ] != 0 )
            {
               m_nThisCard = m_aCategories[ 1 ];
               return;
            }

            if( m_aCategories[ 2 ] != 0 && ( nCard = ProbableSuit( 2, m_aCategories[ 2 ], 0, 12, 1 ) ) != -1 )
            {
               m_nThisCard = nCard;
               return;
            }

            if( m_aCategories[ 4 ] != 0 && ( nCard = ProbableSuit( 4, m_aCategories[ 4 ], 0, 12, 1 ) ) != -1 )
            {
               m_nThisCard = nCard;
               return;
            }

            if( m_aCategories[ 5 ] != 0 && ( nCard = ProbableSuit( 5, m_aCategories[ 5 ], 0, 12, 1 ) ) != -1 )
            {
               m_nThisCard = nCard;
               return;
            }
         }

         // Three groups without rank-12 or high cards: lead the lowest group of the kind held
         // twice, a single when one pair and two singles are held, a pair when two pairs and one
         // single are.
         if( m_nSuitQuantityCount == 3 )
         {
            if( m_aCategories[ 0 ] == 0 && m_aCategories[ 1 ] == 0 )
            {
               if( m_aSuitQuantity[ 4 ] == 1 && m_aSuitQuantity[ 5 ] == 2 )
               {
                  m_nThisCard = ProbableSuit( 5, m_aCategories[ 5 ], 0, 12, 0 );
                  return;
               }

               if( m_aSuitQuantity[ 4 ] == 2 && m_aSuitQuantity[ 5 ] == 1 )
               {
                  m_nThisCard = ProbableSuit( 4, m_aCategories[ 4 ], 0, 12, 0 );
                  return;
               }
            }
            else
            {
               // The third group is rank-12 or high cards: a pair plus a single leads the pair
               // when two or more rank-12 cards are held, otherwise the single; a pair with both
               // rank-12 and high groups leads the rank-12 cards.
               int nTwelves = CountInRange( m_aCategories[ 1 ], 48, 52 );
               int nTops = CountInRange( m_aCategories[ 0 ], 52, 54 );

               if( m_aSuitQuantity[ 4 ] == 1 && m_aSuitQuantity[ 5 ] == 1 )
               {
                  if( nTwelves >= 2 )
                     m_nThisCard = ProbableSuit( 4, m_aCategories[ 4 ], 0, 12, 0 );
                  else
                     m_nThisCard = ProbableSuit( 5, m_aCategories[ 5 ], 0, 12, 0 );

                  return;
               }

               if( m_aSuitQuantity[ 4 ] == 1 && nTwelves > 0 && nTops > 0 )
               {
                  m_nThisCard = m_aCategories[ 1 ];
                  return;
               }
            }
         }

         // When the lead seat plays next: lead this hand's lowest pair when the lead seat lacks
         // singles or lacks pairs; otherwise a single or pair at or above the lead seat's top
         // single or top pair.
         if( ( m_nPosition + 1 ) % 3 == m_pDeal.leadSeat )
         {
            // LeadLongCombination sets m_nThisCard itself, so a true result reaches the end with
            // that choice and LeadDefault is skipped.
            if( !LeadLongCombination() )
            {
               HandPlayer pLeader = m_pDeal.players[ m_pDeal.leadSeat ];

               if( pLeader.m_aCategories[ 5 ] == 0 )
               {
                  if( ( nCard = ProbableSuit( 4, m_aCategories[ 4 ], 0, 12, 0 ) ) != -1 )
                     m_nThisCard = nCard;
               }
               else
                  if( pLeader.m_aCategories[ 4 ] == 0 )
                  {
                     if( ( nCard = ProbableSuit( 4, m_aCategories[ 4 ], 0, 12, 0 ) ) != -1 )
                        m_nThisCard = nCard;
                  }
                  else
                  {
                     // The lead seat's top single and top pair ranks become the minimums of
                     // FindLowCard's single and pair tiers.
                     if( ( nCard = FindLowCard( FindTopSuit( pLeader.m_aCategories[ 5 ], 1 ), FindTopSuit( pLeader.m_aCategories[ 4 ], 2 ), true, true ) ) != -1 )
                        m_nThisCard = nCard;
                  }
            }
         }

         // Falls back when nothing above chose a play.
         if( m_nThisCard == 0 )
            LeadDefault();
         return;
      }

      //following: a single combination that beats the played one ends the hand
      if( m_nSuitQuantityCount == 1 )
      {
         // One group left: rankOf encodes it like cardPlayed. The whole hand is played when it is
         // the same kind at a higher rank, or when it is of kind 13 or 14, which this switch
         // accepts against kinds 1–3 and 6–8.
         int nMine = m_pDeal.rankOf( m_longHand );

         switch( cardPlayed & 0xf )
         {
         case 1:
         case 2:
         case 3:
            if( ( nMine & 0xf ) == ( cardPlayed & 0xf ) && ( nMine >> 4 & 0xf ) > ( cardPlayed >> 4 & 0xf ) )
            {
               m_nThisCard = m_longHand;
               return;
            }

            if( ( nMine & 0xf ) == 13 || ( nMine & 0xf ) == 14 )
            {
               m_nThisCard = m_longHand;
               return;
            }
            break;
         // Run kinds also need the same run length in bits 8–11.
         case 6:
         case 7:
         case 8:
            if( ( nMine & 0xf ) == ( cardPlayed & 0xf ) && ( nMine >> 4 & 0xf ) > ( cardPlayed >> 4 & 0xf ) && ( cardPlayed >> 8 & 0xf ) == ( nMine >> 8 & 0xf ) )
            {
               m_nThisCard = m_longHand;
               return;
            }

            if( ( nMine & 0xf ) == 13 || ( nMine & 0xf ) == 14 )
            {
               m_nThisCard = m_longHand;
               return;
            }
            break;
         // Against kind 13 only a higher kind 13 or a kind 14 is played.
         case 13:
            if( ( nMine & 0xf ) == ( cardPlayed & 0xf ) && ( nMine >> 4 & 0xf ) > ( cardPlayed >> 4 & 0xf ) )
            {
               m_nThisCard = m_longHand;
               return;
            }

            if( ( nMine & 0xf ) == 14 )
            {
               m_nThisCard = m_longHand;
               return;
            }
            break;
         default:
            break;
         }
      }

      // Both high cards with two groups or two plays left: play them now.
      if( ( m_nSuitQuantityCount == 2 || m_nLongSuitQuantityCount == 2 ) && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) == 3 )
      {
         m_nThisCard = m_aCategories[ 0 ];
         return;
      }

      // Two plays left: all four rank-12 cards, or the highest four whose rank is at least the
      // played rank, are played unless kind 14 was played. Example: a four of rank 5 against a
      // played rank of 5 passes, since 5 + 1 > 5.
      if( m_nSuitQuantityCount == 2 || m_nLongSuitQuantityCount == 2 )
      {
         if( CountInRange( m_aCategories[ 1 ], 48, 52 ) == 4 && ( cardPlayed & 0xf ) != 14 )
         {
            m_nThisCard = m_aCategories[ 1 ];
            return;
         }

         if( m_aCategories[ 2 ] > 0 && ( cardPlayed & 0xf ) != 14 && ( nCard = ProbableSuit( 2, m_aCategories[ 2 ], 0, 12, 1 ) ) != -1
         && FindTopSuit( nCard, 1 ) + 1 > ( cardPlayed >> 4 & 0xf ) )
         {
            m_nThisCard = nCard;
            return;
         }
      }

      // Breaking out of this block reaches the pass at the end. Strategy 5's test lets play go on
      // only for a non-lead seat answering the other non-lead seat; for the lead seat both sides
      // of the != are true. Strategy 6 goes on when an opposing seat holds five groups or fewer.
      decide:
      {
         // Strategies 5 and 6 hold back unless the seats and remaining counts allow playing;
         // strategy 7 gambles only against the opposing side, and strategy 8 always tries.
         if( ( m_nStrategy != 5 || ( nPlayedBy != m_pDeal.leadSeat ) != ( m_nPosition == m_pDeal.leadSeat ) )
         && ( m_nStrategy != 6 || ( m_pDeal.leadSeat == m_nPosition
         ? ( m_pDeal.players[ ( m_nPosition + 1 ) % 3 ].m_nSuitQuantityCount <= 5 || m_pDeal.players[ ( m_nPosition + 2 ) % 3 ].m_nSuitQuantityCount <= 5 )
         : m_pDeal.players[ m_pDeal.leadSeat ].m_nSuitQuantityCount <= 5 ) ) )
         {
            if( m_nStrategy == 7 )
            {
               // Strategy 7 passes when the set came from this seat's own side, that is for a
               // non-lead seat answering its partner; the lead seat never passes here.
               if( ( nPlayedBy != m_pDeal.leadSeat ) == ( m_nPosition != m_pDeal.leadSeat ) )
                  break decide;

               if( TryGamble( cardPlayed ) )
                  return;
            }

            if( m_nStrategy == 8 && TryGamble( cardPlayed ) )
               return;

            //do not beat the partner's larger combinations
            if( m_nStrategy != 2 && m_nPosition != m_pDeal.leadSeat && nPlayedBy != m_pDeal.leadSeat && ( cardPlayed & 0xf ) > 2 && m_nSuitQuantityCount > 2 )
            {
               // A non-lead seat passes on its partner's set of kind 3 or above while it holds
               // more than two groups; strategy 2 skips this rule.
               m_nThisCard = 0;
               return;
            }

            // True when neither this seat nor the next is the lead seat, so the next seat is the
            // partner.
            if( ( m_nPosition + 1 ) % 3 != m_pDeal.leadSeat && m_nPosition != m_pDeal.leadSeat )
            {
               // the partner's combination is not used further
               if( m_pDeal.players[ ( m_nPosition + 1 ) % 3 ].m_nSuitQuantityCount == 1 )
                  m_pDeal.rankOf( m_pDeal.hands[ ( m_nPosition + 1 ) % 3 ] );
            }
            else
            {
               int nNext;

               // Here the next seat is an opponent. If it is down to one group of the played kind
               // 1–3 at a higher rank, play a single or pair at or above that group's rank, or a
               // reserved set; kind 3 has no action here.
               if( m_pDeal.players[ ( m_nPosition + 1 ) % 3 ].m_nSuitQuantityCount == 1
               && ( ( cardPlayed & 0xf ) == 1 || ( cardPlayed & 0xf ) == 2 || ( cardPlayed & 0xf ) == 3 )
               && ( ( nNext = m_pDeal.rankOf( m_pDeal.hands[ ( m_nPosition + 1 ) % 3 ] ) ) & 0xf ) == ( cardPlayed & 0xf )
               && ( nNext >> 4 & 0xf ) > ( cardPlayed >> 4 & 0xf ) )
               {
                  if( ( cardPlayed & 0xf ) == 1 )
                  {
                     if( ( nCard = FindCardOfSuit( m_longHand, nNext >> 4 & 0xf, 1, 0 ) ) != -1 )
                     {
                        m_nThisCard = nCard;
                        return;
                     }

                     if( TryUseReservedSuits( 7 ) )
                        return;
                  }

                  if( ( cardPlayed & 0xf ) == 2 )
                  {
                     if( ( nCard = FindCardOfSuit( m_longHand, nNext >> 4 & 0xf, 2, 0 ) ) != -1 )
                     {
                        m_nThisCard = nCard;
                        return;
                     }

                     if( TryUseReservedSuits( 7 ) )
                        return;
                  }
               }
            }

            // Rank and run length of the set to beat; nPartner is found as in the leading branch.
            int nRank = cardPlayed >> 4 & 0xf;
            int nLength = cardPlayed >> 8 & 0xf;
            int nPartner = -1;

            for( int n = 1; n < 3; n++ )
               if( ( m_nPosition + n ) % 3 != m_pDeal.leadSeat )
               {
                  nPartner = ( m_nPosition + n ) % 3;
                  break;
               }

            switch( cardPlayed & 0xf )
            {
            case 1:
            {
               // Lowest single at or above the played rank drawn from singles, rank-12 and high
               // cards only, leaving pairs, triples and runs intact; FindCardOfSuit falls back to
               // a lone high card.
               nCard = FindCardOfSuit( m_aCategories[ 5 ] + m_aCategories[ 1 ] + m_aCategories[ 0 ], nRank, 1, 0 );

               if( m_nStrategy == 2 )
               {
                  if( TryCover( nCard, nRank, nPlayedBy, 1 ) )
                     return;
                  break;
               }

               // Seat order below is relative to the lead seat: lead, lead + 1, lead + 2, modulo
               // 3.
               if( nPlayedBy == m_pDeal.leadSeat )
               {
                  // Right after the lead seat: cover its single; strategy 4 takes the highest
                  // qualifying card instead of the lowest.
                  if( m_nPosition == ( nPlayedBy + 1 ) % 3 )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( m_aCategories[ 5 ] + m_aCategories[ 1 ] + m_aCategories[ 0 ], nRank, 1, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 1 ) )
                        return;
                  }

                  // Last after the lead seat: prefer the lowest single from rank 7 or the played
                  // rank if higher, then the highest single at or above the played rank, then the
                  // earlier candidate; strategy 3 uses only the candidate or passes. Example:
                  // played rank 4 with singles at 5 and 9 plays 9.
                  if( m_nPosition == ( nPlayedBy + 2 ) % 3 )
                  {
                     long nLow = countCardsOfSuit( m_aCategories[ 5 ], nRank > 7 ? nRank : 7, 12, 1, 0 );

                     if( m_nStrategy == 3 )
                     {
                        if( nCard != -1 )
                        {
                           m_nThisCard = nCard;
                           return;
                        }
                        break;
                     }

                     if( nLow != -1 )
                     {
                        m_nThisCard = nLow;
                        return;
                     }

                     if( ( nLow = countCardsOfSuit( m_aCategories[ 5 ], nRank, 12, 1, 1 ) ) != -1 )
                     {
                        m_nThisCard = nLow;
                        return;
                     }

                     if( nCard != -1 )
                     {
                        m_nThisCard = nCard;
                        return;
                     }
                  }
               }

               // Set played by the seat after the lead seat.
               if( nPlayedBy == ( m_pDeal.leadSeat + 1 ) % 3 )
               {
                  if( m_nPosition == m_pDeal.leadSeat )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( m_aCategories[ 5 ] + m_aCategories[ 1 ] + m_aCategories[ 0 ], nRank, 1, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 1 ) )
                        return;
                  }

                  // This seat is that player's partner: TryLead may play; otherwise, when the lead
                  // seat's top single is at or above the played rank, the lowest single at or
                  // above that top single, or, below played rank 8, the highest single from rank
                  // 7. Example: played 3, lead top single 9, singles 6 and 10 here: 10.
                  if( m_nPosition == ( m_pDeal.leadSeat + 2 ) % 3 )
                  {
                     if( TryLead( nCard, nPlayedBy, nPartner ) )
                        return;

                     int nTop;

                     if( ( nTop = RankOfSuitFromSuitType( 6, m_pDeal.players[ m_pDeal.leadSeat ].m_aCategories[ 5 ] ) ) >= nRank )
                     {
                        long nLow;

                        if( m_nStrategy == 3 )
                        {
                           if( ( nLow = countCardsOfSuit( m_aCategories[ 5 ], nRank, 12, 1, 0 ) ) != -1 )
                           {
                              m_nThisCard = nLow;
                              return;
                           }
                           break;
                        }

                        if( ( nLow = countCardsOfSuit( m_aCategories[ 5 ], nTop, 12, 1, 0 ) ) != -1 )
                        {
                           m_nThisCard = nLow;
                           return;
                        }

                        if( nRank < 8 && ( nLow = countCardsOfSuit( m_aCategories[ 5 ], nRank > 7 ? nRank : 7, 12, 1, 1 ) ) != -1 )
                        {
                           m_nThisCard = nLow;
                           return;
                        }
                     }
                  }
               }

               // Set played by the seat two after the lead seat: the lead seat covers, or the seat
               // between them tries TryLead.
               if( nPlayedBy == ( m_pDeal.leadSeat + 2 ) % 3 )
               {
                  if( m_nPosition == m_pDeal.leadSeat )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( m_aCategories[ 5 ] + m_aCategories[ 1 ] + m_aCategories[ 0 ], nRank, 1, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 1 ) )
                        return;
                  }

                  if( m_nPosition == ( m_pDeal.leadSeat + 1 ) % 3 && TryLead( nCard, nPlayedBy, nPartner ) )
                     return;
               }
               break;
            }
            case 2:
            {
               // Pairs come from plain pairs and pair runs, plus rank-12 cards, under the same
               // seat rules as singles.
               long longPairs = m_aCategories[ 4 ] + m_aCategories[ 9 ] + m_aCategories[ 10 ] + m_aCategories[ 11 ];
               // With 2, FindCardOfSuit takes two cards of the lowest rank at or above the played
               // rank holding two or more; the high-card fallback applies only to singles.
               nCard = FindCardOfSuit( longPairs + m_aCategories[ 1 ], nRank, 2, 0 );

               if( m_nStrategy == 2 )
               {
                  if( TryCover( nCard, nRank, nPlayedBy, 2 ) )
                     return;
                  break;
               }

               if( nPlayedBy == m_pDeal.leadSeat )
               {
                  if( m_nPosition == ( nPlayedBy + 1 ) % 3 )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( longPairs + m_aCategories[ 1 ], nRank, 2, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 2 ) )
                        return;
                  }

                  if( m_nPosition == ( nPlayedBy + 2 ) % 3 )
                  {
                     if( m_nStrategy == 3 )
                     {
                        if( nCard != -1 )
                        {
                           m_nThisCard = nCard;
                           return;
                        }
                        break;
                     }

                     long nLow;

                     if( ( nLow = countCardsOfSuit( longPairs, nRank > 7 ? nRank : 7, 12, 2, 0 ) ) != -1 )
                     {
                        m_nThisCard = nLow;
                        return;
                     }

                     if( ( nLow = countCardsOfSuit( longPairs, nRank, 12, 2, 1 ) ) != -1 )
                     {
                        m_nThisCard = nLow;
                        return;
                     }

                     if( nCard != -1 )
                     {
                        m_nThisCard = nCard;
                        return;
                     }
                  }
               }

               if( nPlayedBy == ( m_pDeal.leadSeat + 1 ) % 3 )
               {
                  if( m_nPosition == m_pDeal.leadSeat )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( longPairs + m_aCategories[ 1 ], nRank, 2, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 2 ) )
                        return;
                  }

                  if( m_nPosition == ( m_pDeal.leadSeat + 2 ) % 3 )
                  {
                     if( TryLead( nCard, nPlayedBy, nPartner ) )
                        return;

                     HandPlayer pLeader = m_pDeal.players[ m_pDeal.leadSeat ];
                     int nTop;

                     // The lead seat's top rank among its pairs and pair runs; type 4 asks for two
                     // cards per rank.
                     if( ( nTop = RankOfSuitFromSuitType( 4, pLeader.m_aCategories[ 4 ] + pLeader.m_aCategories[ 9 ]
                     + pLeader.m_aCategories[ 10 ] + pLeader.m_aCategories[ 11 ] ) ) >= nRank )
                     {
                        long nLow;

                        if( m_nStrategy == 3 )
                        {
                           if( ( nLow = countCardsOfSuit( longPairs, nRank, 12, 2, 0 ) ) != -1 )
                           {
                              m_nThisCard = nLow;
                              return;
                           }
                           break;
                        }

                        if( ( nLow = countCardsOfSuit( longPairs, nTop, 12, 2, 0 ) ) != -1 )
                        {
                           m_nThisCard = nLow;
                           return;
                        }

                        if( nRank < 8 && ( nLow = countCardsOfSuit( longPairs, nRank > 7 ? nRank : 7, 12, 2, 1 ) ) != -1 )
                        {
                           m_nThisCard = nLow;
                           return;
                        }
                     }
                  }
               }

               if( nPlayedBy == ( m_pDeal.leadSeat + 2 ) % 3 )
               {
                  if( m_nPosition == m_pDeal.leadSeat )
                  {
                     if( m_nStrategy == 4 )
                        nCard = FindCardOfSuit( longPairs + m_aCategories[ 1 ], nRank, 2, 1 );

                     if( TryCover( nCard, nRank, nPlayedBy, 2 ) )
                        return;
                  }

                  if( m_nPosition == ( m_pDeal.leadSeat + 1 ) % 3 && TryLead( nCard, nPlayedBy, nPartner ) )
                     return;
               }
               break;
            }
            case 3:
            {
               // Exact triples at or above the played rank, from plain triples first and then from
               // triple runs, which breaks a run.
               if( ( nCard = findCardsOfCount( m_aCategories[ 3 ], 3, nRank, 12, false, 0 ) ) == -1 )
                  nCard = findCardsOfCount( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nRank, 12, false, 0 );

               if( TryBeat( nCard, nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            }
            case 4:
            {
               if( ( nCard = findCardsOfCount( m_aCategories[ 3 ], 3, nRank, 12, false, 0 ) ) == -1 )
                  nCard = findCardsOfCount( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nRank, 12, false, 0 );

               // The lowest single becomes the kicker; without both parts nPlay is -1 and TryBeat
               // can only use reserved sets or TryFinesse.
               long nKicker = PickRanks( m_aCategories[ 5 ], 0, 12, 0, 1 );
               long nPlay = nCard != -1 && nKicker != -1 ? nCard + nKicker : -1;

               if( TryBeat( nPlay, nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            }
            case 5:
            {
               if( ( nCard = findCardsOfCount( m_aCategories[ 3 ], 3, nRank, 12, false, 0 ) ) == -1 )
                  nCard = findCardsOfCount( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nRank, 12, false, 0 );

               // The lowest plain pair becomes the kicker, same rule as above.
               long nKicker = PickRanks( m_aCategories[ 4 ], 0, 12, 0, 1 );
               long nPlay = nCard != -1 && nKicker != -1 ? nCard + nKicker : -1;

               if( TryBeat( nPlay, nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            }
            case 6:
               // A stored single run of the same length whose first rank is at or above the played
               // rank; with nEnd 12 the run ends by rank 11.
               if( TryBeat( PickFromRun( m_aCategories[ 12 ] + m_aCategories[ 13 ] + m_aCategories[ 14 ] + m_aCategories[ 15 ], 1, nLength, nRank, 12, 0 ), nPlayedBy,
               nPartner, 7, cardPlayed ) )
                  return;
               break;
            case 7:
               if( TryBeat( PickFromRun( m_aCategories[ 9 ] + m_aCategories[ 10 ] + m_aCategories[ 11 ], 2, nLength, nRank, 12, 0 ), nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            case 8:
               if( TryBeat( PickFromRun( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nLength, nRank, 12, 0 ), nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            case 9:
            {
               nCard = PickFromRun( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nLength, nRank, 12, 0 );
               // As many lowest singles as the run has ranks serve as kickers.
               long nKicker = PickRanks( m_aCategories[ 5 ], 0, 12, 0, nLength );
               long nPlay = nCard != -1 && nKicker != -1 ? nCard + nKicker : -1;

               if( TryBeat( nPlay, nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            }
            case 10:
            {
               nCard = PickFromRun( m_aCategories[ 6 ] + m_aCategories[ 7 ] + m_aCategories[ 8 ], 3, nLength, nRank, 12, 0 );
               long nKicker = PickRanks( m_aCategories[ 4 ], 0, 12, 0, nLength );
               long nPlay = nCard != -1 && nKicker != -1 ? nCard + nKicker : -1;

               if( TryBeat( nPlay, nPlayedBy, nPartner, 7, cardPlayed ) )
                  return;
               break;
            }
            case 11:
            case 12:
               // Kinds 11 and 12 are met only with reserved sets, through ProbableLead with -1 as
               // candidate.
               if( ProbableLead( -1, nPlayedBy, nPartner, 7 ) )
                  return;
               break;
            case 13:
               // A four at or above the played rank, including all four rank-12 cards; nRequired 4
               // lets only the high pair replace it.
               if( ProbableLead( findCardsOfCount( m_aCategories[ 2 ] + m_aCategories[ 1 ], 4, nRank, 13, false, 0 ), nPlayedBy, nPartner, 4 ) )
                  return;
               break;
            default:
               break;
            }
         }
      }

      // No branch chose a set: pass.
      m_nThisCard = 0;
   }
//------------------------------------------------------------------

   private void LeadDefault()
   {
      // Leads a long combination, else the lowest single or pair by FindLowCard's tiers, else a
      // strong group; each helper sets m_nThisCard itself.
      if( LeadLongCombination() )
         return;

      long nCard;

      if( ( nCard = FindLowCard( 0, 0, true, true ) ) != -1 )
      {
         m_nThisCard = nCard;
         return;
      }

      LeadStrongCards();
   }
//------------------------------------------------------------------

   private boolean LeadStrongCards()
   {
      // Order: rank-12 group, a lone high card, the lowest four, then both high cards; bits 52–53
      // keep these longs positive, so > 0 means held. Returns false only when none is held.
      if( m_aCategories[ 1 ] != 0 )
      {
         m_nThisCard = m_aCategories[ 1 ];
         return true;
      }

      if( m_aCategories[ 0 ] > 0 && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) != 3 )
      {
         m_nThisCard = m_aCategories[ 0 ];
         return true;
      }

      if( m_aCategories[ 2 ] > 0 )
      {
         m_nThisCard = PickRanks( m_aCategories[ 2 ], 0, 12, 0, 1 );
         return true;
      }

      if( m_aCategories[ 0 ] > 0 )
      {
         m_nThisCard = m_aCategories[ 0 ];
         return true;
      }

      return false;
   }
//------------------------------------------------------------------

   private boolean LeadLongCombination()
   {
      // Prefers single runs, then pair runs, then triple runs with kickers, then the lowest plain
      // triple with one kicker; each run is led as stored in its slot.
      for( int i = 12; i < 16; i++ )
         if( m_aCategories[ i ] > 0 )
         {
            m_nThisCard = m_aCategories[ i ];
            return true;
         }

      for( int i = 9; i < 12; i++ )
         if( m_aCategories[ i ] > 0 )
         {
            m_nThisCard = m_aCategories[ i ];
            return true;
         }

      for( int i = 6; i < 9; i++ )
         if( m_aCategories[ i ] > 0 )
         {
            m_nThisCard = m_aCategories[ i ];

            long nKickers;

            // CountCards / 3 is the number of triples in the run; without enough kickers the run
            // goes alone.
            if( ( nKickers = FindKickers( CountCards( m_aCategories[ i ] ) / 3 ) ) != -1 )
               m_nThisCard += nKickers;

            return true;
         }

      if( m_aCategories[ 3 ] != 0 )
      {
         // All cards of the lowest triple rank; fours never enter category 3.
         m_nThisCard = PickRanks( m_aCategories[ 3 ], 0, 12, 0, 1 );

         long nKickers;

         // The kicker's bits never overlap the triple, so |= adds them like + does above.
         if( ( nKickers = FindKickers( 1 ) ) != -1 )
            m_nThisCard |= nKickers;

         return true;
      }

      return false;
   }
//------------------------------------------------------------------

   private long FindKickers( int nCount )
   {
      // Takes the lowest nCount ranks as kickers, trying singles below 7, pairs below 5, singles
      // below 10, pairs below 8, then any single or pair up to rank 11; returns -1 when no range
      // has nCount groups.
      long nCard;

      if( ( nCard = PickRanks( m_aCategories[ 5 ], 0, 7, 0, nCount ) ) != -1 )
         return nCard;

      if( ( nCard = PickRanks( m_aCategories[ 4 ], 0, 5, 0, nCount ) ) != -1 )
         return nCard;

      if( ( nCard = PickRanks( m_aCategories[ 5 ], 0, 10, 0, nCount ) ) != -1 )
         return nCard;

      if( ( nCard = PickRanks( m_aCategories[ 4 ], 0, 8, 0, nCount ) ) != -1 )
         return nCard;

      if( ( nCard = PickRanks( m_aCategories[ 5 ], 0, 12, 0, nCount ) ) != -1 )
         return nCard;

      if( ( nCard = PickRanks( m_aCategories[ 4 ], 0, 12, 0, nCount ) ) != -1 )
         return nCard;

      return -1;
   }
//------------------------------------------------------------------

   private long FindLowCard( int nMinSingle, int nMinPair, boolean bSingles, boolean bPairs )
   {
      // Tiers widen upward, alternating singles and pairs: singles 0–6, pairs 0–4, singles 7–10,
      // pairs 5–7, single 11, pairs 8–11, each starting no lower than its minimum. Example:
      // nMinSingle 9 leaves the first single tier empty (9 to 7) and the second covering ranks 9
      // and 10.
      long nCard;

      if( bSingles && ( nCard = PickRanks( m_aCategories[ 5 ], 0 > nMinSingle ? 0 : nMinSingle, 7, 0, 1 ) ) != -1 )
         return nCard;

      if( bPairs && ( nCard = PickRanks( m_aCategories[ 4 ], 0 > nMinPair ? 0 : nMinPair, 5, 0, 1 ) ) != -1 )
         return nCard;

      if( bSingles && ( nCard = PickRanks( m_aCategories[ 5 ], 7 > nMinSingle ? 7 : nMinSingle, 11, 0, 1 ) ) != -1 )
         return nCard;

      if( bPairs && ( nCard = PickRanks( m_aCategories[ 4 ], 5 > nMinPair ? 5 : nMinPair, 8, 0, 1 ) ) != -1 )
         return nCard;

      if( bSingles && ( nCard = PickRanks( m_aCategories[ 5 ], 11 > nMinSingle ? 11 : nMinSingle, 12, 0, 1 ) ) != -1 )
         return nCard;

      if( bPairs && ( nCard = PickRanks( m_aCategories[ 4 ], 8 > nMinPair ? 8 : nMinPair, 12, 0, 1 ) ) != -1 )
         return nCard;

      return -1;
   }
//------------------------------------------------------------------

   private static long PickRanks( long Cards, int nLow, int nHigh, int nIgnored, int nCount )
   {
      // the lowest nCount occupied ranks in nLow..nHigh-1, all cards of each
      if( Cards == 0 )
         return -1;

      // Returns -1 when fewer than nCount ranks in range are occupied. Example: nCount 2 over
      // ranks 3 and 6 holding one and two cards returns all three cards.
      int nRankCount = 0;
      long longHand = 0;

      for( int nRank = nLow; nRank < nHigh; nRank++ )
         if( ( ( Cards >> ( nRank << 2 ) ) & 0xf ) > 0 )// check rank in hand
         {
            longHand |= Cards & ( 15L << ( nRank << 2 ) );

            if( ++nRankCount == nCount )
               return longHand;
         }

      return -1;
   }
//------------------------------------------------------------------

   private static void clearArray( long[] pArray, long l, int nOffset, int nSize )
   {
      // Zeroes entries 0 to nSize - 1.
      for( int i = 0; i < nSize; i++ )
         pArray[ i ] = 0;
   }
//------------------------------------------------------------------

   private static void fillArray( int[] pArray, int nValue )
   {
      for( int i = 0; i < pArray.length; i++ )
         pArray[ i ] = nValue;
   }
//------------------------------------------------------------------

   private static int BaseBonusOfRank( int rank, int type )//base bonus of a lone triple (3) or pair (2)
   {
      // The bonus rises with rank in four tiers, ranks 0–4, 5–7, 8–10 and 11 and up, and a triple
      // always scores more than a pair of the same rank. Example: rank 9 gives 5 for a triple and
      // 4 for a pair.
      int n;

      if( rank <= 4 )
         n = type == 3 ? 3 : 2;
      else
         if( rank <= 7 )
            n = type == 3 ? 4 : 3;
         else
            if( rank <= 10 )
               n = type == 3 ? 5 : 4;
            else
               n = type == 3 ? 9 : 5;

      return n;
   }
//------------------------------------------------------------------

   private int scoreHoldings( long longSuits, int nCombinations, long longHand )//sums the bonus of ranks whose length in longHand is a bit of nCombinations
   {
      // Counts each rank's cards in longHand, not in longSuits, so a rank is priced by how many
      // cards the hand holds there. Example: nCombinations 12 has bits 2 and 3 and selects ranks
      // holding two or three cards.
      int nRank;
      int nCount;
      int nLength;
      int nTotal = 0;

      // -1 is PickFromRun's no-run result and scores 0.
      if( longSuits == -1 )
         return 0;

      for( nRank = 0; nRank < 12; nRank++ )
      {
         if( ( ( longSuits >> ( nRank << 2 ) ) & 0xf ) > 0 )
         {
            nLength = 0;

            for( nCount = 0; nCount < 4; nCount++ )
            {
               if( ( ( longHand >> ( nRank << 2 ) + nCount ) & 1 ) > 0 )
               {
                  nLength++;
               }
            }

            if( ( ( 1 << nLength ) & nCombinations ) > 0 )
               nTotal += m_aRankBonus[ nRank ];
         }
      }
      return nTotal;
   }
//------------------------------------------------------------------

   private void AssessCombinations()
   {
      // Compute value of single rank

      int n;
      // Bonuses come only from the current m_aCategories 3–5, so SplitSuits must run first on the
      // same hand.
      int[] TopRank = new int[ 12 ];

      fillArray( m_aRankBonus, 0 );

      for( n = 0; n < 12; n++ )
      {
         if( ( ( m_aCategories[ 3 ] >> ( n << 2 ) ) & 0xf ) > 0 )
         {
            TopRank[ n ] = 1;
            // TopRank counts the triple runs of length 2 or more that start at n, then those that
            // end at n. For example, a triple alone scores by BaseBonusOfRank, while one inside a
            // single length-2 run gets 12 + (2 - 2) * 10 = 12.
            for( int i = 2; i < 13 - n; i++ )
               if( PickFromRun( m_aCategories[ 3 ], 3, i, n, n + i, 0 ) != -1 )
                  TopRank[ n ]++;
            for( int i = 2; i < n + 1; i++ )
               if( PickFromRun( m_aCategories[ 3 ], 3, i, n - i + 1, n + 1, 0 ) != -1 )
                  TopRank[ n ]++;
            if( TopRank[ n ] == 1 )
               m_aRankBonus[ n ] = BaseBonusOfRank( n, 3 );
            else
            {
               m_aRankBonus[ n ] = 12;
               m_aRankBonus[ n ] += ( TopRank[ n ] - 2 ) * 10;
            }
         }

         if( ( ( m_aCategories[ 4 ] >> ( n << 2 ) ) & 0xf ) > 0 )
         {
            // Pairs count runs of length 3 or more through the rank: a lone pair scores by
            // BaseBonusOfRank, otherwise 10 plus 5 for each run counted after the first.
            TopRank[ n ] = 1;
            for( int i = 3; i < 13 - n; i++ )
               if( PickFromRun( m_aCategories[ 4 ], 2, i, n, n + i, 0 ) != -1 )
                  TopRank[ n ]++;
            for( int i = 3; i < n + 1; i++ )
               if( PickFromRun( m_aCategories[ 4 ], 2, i, n - i + 1, n + 1, 0 ) != -1 )
                  TopRank[ n ]++;
            if( TopRank[ n ] == 1 )
               m_aRankBonus[ n ] = BaseBonusOfRank( n, 2 );
            else
            {
               m_aRankBonus[ n ] = 10;
               m_aRankBonus[ n ] += ( TopRank[ n ] - 2 ) * 5;
            }
         }

         // Each single scores 1. SplitSuits puts a rank in only one of kinds 3–5, so no rank gets
         // two bonuses.
         if( ( ( m_aCategories[ 5 ] >> ( n << 2 ) ) & 0xf ) > 0 )
            m_aRankBonus[ n ] = 1;
      }
   }
//------------------------------------------------------------------

   private static long findCardsOfCount( long pCards, int nQuantity, int nLow, int nHigh, boolean bAtLeast, int nRev )
   {
      //first rank holding nQuantity cards (at least nQuantity if bAtLeast)
      int nSuitQuantity;
      int j;

      // Returns every card of the matching rank, so with bAtLeast the result may hold more than
      // nQuantity cards; a non-zero nRev scans from nHigh - 1 down. Example: nQuantity 2 with
      // bAtLeast on a rank holding three cards returns all three.
      if( nRev == 0 )
      {
         for( j = nLow; j < nHigh; j++ )
         {
            nSuitQuantity = 0;
            for( int i = 0; i < 4; i++ )
               if( ( pCards >> ( ( j << 2 ) + i ) & 1 ) > 0 )
                  nSuitQuantity++;

            if( bAtLeast )
            {
               if( nSuitQuantity >= nQuantity )
                  return 15L << ( j << 2 ) & pCards;
            }
            else
               if( nSuitQuantity == nQuantity )
                  return 15L << ( j << 2 ) & pCards;
         }
      }
      else
      {
         for( j = nHigh - 1; j >= nLow; j-- )
         {
            nSuitQuantity = 0;
            for( int i = 0; i < 4; i++ )
               if( ( pCards >> ( ( j << 2 ) + i ) & 1 ) > 0 )
                  nSuitQuantity++;

            if( bAtLeast )
            {
               if( nSuitQuantity >= nQuantity )
                  return 15L << ( j << 2 ) & pCards;
            }
            else
               if( nSuitQuantity == nQuantity )
                  return 15L << ( j << 2 ) & pCards;
         }
      }
      return -1;
   }
//------------------------------------------------------------------

   private long PickFromRun( long Cards, int nPerRank, int nLength, int nStart, int nEnd, int nIgnored )
   {
      // first run of nLength ranks with nPerRank cards each, starting in nStart..nEnd
      if( nPerRank > 0 && nPerRank <= 4 )
      {
         // A range shorter than the run finds nothing.
         if( nEnd - nStart < nLength )
            return -1;

         // every rank's cards moved to its lowest bits
         long longPacked = 0;

         // Covers 14 ranks, bits 0–55. Example: a rank holding bits 1 and 3 becomes 0b0011, so one
         // mask tests for at least nPerRank cards.
         for( int nBit = 0; nBit < 54; nBit += 4 )
         {
            int nCount = 0;

            for( int i = 0; i < 4; i++ )
               if( ( Cards >> nBit + i & 1 ) > 0 )
                  nCount++;

            long longRank = 0;

            for( int i = 0; i < nCount; i++ )
               longRank |= 1L << i;

            longPacked |= longRank << nBit;
         }

         long longRankMask = 0;

         for( int i = 0; i < nPerRank; i++ )
            longRankMask |= 1L << i;

         long longRunMask = 0;

         for( int i = 0; i < nLength; i++ )
            longRunMask |= longRankMask << ( i << 2 );

         long longRun = -1;

         // Starts run from nStart to nEnd - nLength, so the run never passes rank nEnd - 1.
         // Example: length 3 with start 2 and end 5 tests only start 2, ranks 2–4.
         for( int i = nStart; i < nEnd + 1 - nLength; i++ )
            if( ( longPacked >> ( i << 2 ) & longRunMask ) == longRunMask )
            {
               longRun = longRunMask << ( i << 2 );
               break;
            }

         if( Cards != -1 && longRun != -1 )
         {
            long longHand = 0;

            // Maps back to real cards: for each run rank, the lowest nNeeded bits held in Cards.
            for( int nRank = 0; nRank < 14; nRank++ )
            {
               if( ( longRun >> ( nRank << 2 ) & 0xf ) != 0 )
               {
                  int nNeeded = 0;
                  int nTaken = 0;

                  for( int i = 0; i < 4; i++ )
                     if( ( longRun >> ( nRank << 2 ) + i & 1 ) > 0 )
                        nNeeded++;

                  for( int i = 0; i < 4; i++ )
                     if( ( Cards >> ( nRank << 2 ) + i & 1 ) != 0 )
                     {
                        longHand |= 1L << ( nRank << 2 ) + i;

                        if( ++nTaken >= nNeeded )
                           break;
                     }
               }
            }
            return longHand;
         }
         return -1;
      }
      return -1;
   }
//------------------------------------------------------------------

   private void SplitSuits( long pCards )
   {
      // 0: cards above rank 12, 1: rank 12, 2: fours, 3: triples, 4: pairs, 5: singles
      long longHand;
      long nCards;

      // Only entries 0–5 are cleared, so runs stored in 6–15 survive each pass.
      clearArray( m_aCategories, 0, 0, 6 );

      m_aCategories[ 0 ] = pCards & 0x30000000000000L;
      m_aCategories[ 1 ] = pCards & 0xf000000000000L;

      // Drops the rank-12 and high-card bits so the count search sees ranks 0–11 only.
      longHand = pCards & ~0x3f000000000000L;

      // Ranks with exactly four, then three, then two cards go to entries 2, 3 and 4 (2 + (4 -
      // n)); every rank left holds one card and becomes a single.
      for( int n = 4; n > 1; n-- )
      {
         // Each found rank is cleared from longHand in the update step, so the search moves on
         // until no rank has exactly n cards.
         for( nCards = findCardsOfCount( longHand, n, 0, 12, false, 0 ); nCards != -1; nCards = findCardsOfCount( longHand &= ~nCards, n, 0, 12, false, 0 ) )
            m_aCategories[ 2 + ( 4 - n ) ] |= nCards;
      }

      m_aCategories[ 5 ] = longHand;
   }
//------------------------------------------------------------------

   public static int CountCards( long longHand )//number of cards in the set
   {
      int n, nRanks;
      int nCardCount = 0;

      // Covers 14 nibbles, bits 0–55, so the two cards above rank 12 are counted too.
      for( nRanks = 0; nRanks < 14; nRanks++ )
      {
         if( ( longHand >> ( nRanks << 2 ) & 0xf ) == 0 )
            continue;

         for( n = 0; n < 4; n++ )
            if( ( ( longHand >> ( ( nRanks << 2 ) + n ) ) & 1 ) > 0 )
               nCardCount++;
      }

      return nCardCount;
   }
//------------------------------------------------------------------

   public static int CountInRange( long longCards, int nFromBit, int nToBit )
   { //number of set bits from nFromBit to nToBit-1
      int k;
      int nCardCount = 0;

      for( k = nFromBit; k < nToBit; k++ )
         if( ( ( longCards >> k ) & 1 ) > 0 )
            nCardCount++;

      return nCardCount;
   }
//------------------------------------------------------------------

   private int FindTopSuit( long longCards, int nReq )
   {
      //highest rank holding at least nReq cards
      int n;

      // An empty set gives -1, which compares below every real rank in the cannotBeBeaten tests.
      if( longCards == 0 )
         return -1;

      // Scans ranks 12 down to 0, so bits 52–53 are never reported. Example: two cards at rank 3
      // and one at rank 9 with nReq 2 give 3.
      for( n = 12; n >= 0; n-- )
         if( CountInRange( longCards, n << 2, ( n << 2 ) + 4 ) >= nReq )
            return n;

      return -1;
   }
//------------------------------------------------------------------

   private int RankOfSuitFromSuitType( int nSuitType, long longCards )
   {
      // nSuitType here is a play type from PlayTypeFromSuitType; it sets how many cards the
      // reported rank needs, matching the entries Store writes for that type.
      if( longCards == 0 )
         return -1;

      switch( nSuitType )
      {
      // 16 for both high cards equals the highest entry Store writes, so it passes every >= test.
      case 0:
         if( ( ( longCards >> 52 ) & 3 ) == 3 )
            return 16;//cannot be beaten
         else
            return FindTopSuit( longCards, 4 );

      case 1:
      case 2:
         return FindTopSuit( longCards, 3 );

      case 3:
      case 4:
         return FindTopSuit( longCards, 2 );

      case 5:
      case 6:
         // A single card above rank 12 ranks 13 or 14 (12 + its two-bit value), as Store ranks it,
         // above the rank-12 single.
         return ( ( longCards >> 52 ) & 3 ) > 0 ? 12 + ( int )( ( longCards >> 52 ) & 3 ) : FindTopSuit( longCards, 1 );
      default:
         break;
      }

      return -1;
   }
//------------------------------------------------------------------

   private int PlayTypeFromSuitType( int nSuitType, long longCards )
   {
      int k;

      // Maps a category index to a play type: 0 four or high pair, 1 triple run, 2 triple, 3 pair
      // run, 4 pair, 5 single run, 6 single; rank-12 cards map by count, 1 single, 2 pair, 3
      // triple, 4 four.
      if( longCards == 0 )
         return -1;

      switch( nSuitType )
      {
      case 0:
         if( longCards >> 52 == 3 )
            return 0;

         return 6;
      case 1:

         if( ( k = CountInRange( longCards, 48, 52 ) ) == 1 )
            return 6;
         else
            if( k == 2 )
               return 4;
            else
               if( k == 3 )
                  return 2;
               else
                  if( k == 4 )
                     return 0;
               return 0;
      case 2:
         return 0;
      case 3:
         return 2;
      case 4:
         return 4;
      case 5:
         return 6;
      case 6:
      case 7:
      case 8:
         return 1;
      case 9:
      case 10:
      case 11:
         return 3;
      case 12:
      case 13:
      case 14:
      case 15:
         return 5;
      default:
         break;
      }

      return -1;
   }
//------------------------------------------------------------------

   private boolean cannotBeBeaten( int nSuitType, long longSuitHold )
   {
      //true when no opponent holds a higher combination of this kind
      if( longSuitHold == 0 )
         return false;

      // Returns false for kinds 2–5 whenever this hand holds more than one group of that kind.
      if( nSuitType >= 2 && nSuitType <= 5 && m_aSuitQuantity[ nSuitType ] > 1 )
         return false;

      // Converts the group to a play type and its top rank, then compares against the rank bases
      // the other seats wrote in their last Store; equal ranks count as unbeatable.
      int nType = PlayTypeFromSuitType( nSuitType, longSuitHold );
      int n = RankOfSuitFromSuitType( nType, longSuitHold );

      // A non-lead seat checks only the lead seat; the lead seat checks both others. Example: a
      // pair of rank 9 against a lead seat whose entry 4 is 7 gives 9 >= 7, true.
      if( m_pDeal.leadSeat != m_nPosition )
         return n >= m_pDeal.players[ m_pDeal.leadSeat ].m_aFullHandRankBase[ nType ];

      return n >= m_pDeal.players[ ( m_nPosition + 2 ) % 3 ].m_aFullHandRankBase[ nType ]
      && n >= m_pDeal.players[ ( m_nPosition + 1 ) % 3 ].m_aFullHandRankBase[ nType ];
   }
//------------------------------------------------------------------

   private long ProbableSuit( int n, long longSuitHold, int nFrom, int nTo, int nRev )
   {
      long longSuit;

      // Only the four basic kinds 2–5 are handled.
      if( n < 2 || n > 5 )
         return -1;

      // The group type maps to cards per rank: 2 is fours, 3 triples, 4 pairs, 5 singles (6 - n).
      // nRev picks the lowest (0) or the highest (1) such rank.
      if( ( longSuit = findCardsOfCount( longSuitHold, 6 - n, 0, 12, false, nRev ) ) > 0 )
         return longSuit;

      return -1;
   }
//------------------------------------------------------------------

   private boolean ProbableLead( long Cards, int nPlayedBy, int nPartner, int nRequired )
   {
      // Under strategy 2, when the player of the set is down to fewer than two plays: play the
      // candidate, else a reserved set allowed by nRequired.
      if( m_pDeal.players[ nPlayedBy ].m_nLongSuitQuantityCount < 2 && m_nStrategy == 2 )
      {
         if( Cards != -1 )
         {
            m_nThisCard = Cards;
            return true;
         }

         if( TryUseReservedSuits( nRequired ) )
            return true;

         return false;
      }

      // Against the partner, play only with two groups or fewer left; otherwise, when this seat
      // leads or an opponent played, only when that player is down to fewer than three plays.
      if( m_nPosition != m_pDeal.leadSeat && nPlayedBy == nPartner )
      {
         if( m_nSuitQuantityCount <= 2 && Cards != -1 )
         {
            m_nThisCard = Cards;
            return true;
         }
      }
      else
         if( m_pDeal.players[ nPlayedBy ].m_nLongSuitQuantityCount < 3 )
         {
            if( Cards != -1 )
            {
               m_nThisCard = Cards;
               return true;
            }

            if( TryUseReservedSuits( nRequired ) )
               return true;
         }

      return false;
   }
//------------------------------------------------------------------

   private boolean TryBeat( long Cards, int nPlayedBy, int nPartner, int nRequired, int cardPlayed )
   {
      // Strategy 2 plays any candidate at once and, failing that, falls through to the same seat
      // rules below.
      if( m_nStrategy == 2 )
      {
         if( Cards != -1 )
         {
            m_nThisCard = Cards;
            return true;
         }

         if( m_pDeal.players[ nPlayedBy ].m_nLongSuitQuantityCount < 2 )
         {
            if( TryUseReservedSuits( 7 ) )
               return true;

            if( TryFinesse( cardPlayed ) )
               return true;
         }
      }

      // The partner's set is beaten only with two groups or fewer left; any other set is beaten
      // whenever a candidate exists, and by a reserved set or TryFinesse when its player is down
      // to fewer than two plays.
      if( m_nPosition != m_pDeal.leadSeat && nPlayedBy == nPartner )
      {
         if( m_nSuitQuantityCount <= 2 && Cards != -1 )
         {
            m_nThisCard = Cards;
            return true;
         }
      }
      else
      {
         if( Cards != -1 )
         {
            m_nThisCard = Cards;
            return true;
         }

         if( m_pDeal.players[ nPlayedBy ].m_nLongSuitQuantityCount < 2 )
         {
            if( TryUseReservedSuits( 7 ) )
               return true;

            if( TryFinesse( cardPlayed ) )
               return true;
         }
      }

      return false;
   }
//------------------------------------------------------------------

   private boolean TryUseReservedSuits( int nK )
   {
      // bits of nK: 1 four of a kind, 2 all four cards of rank 12, 4 both cards above rank 12
      long nCard;

      // Fours below rank 12 come first, then all four rank-12 cards, then the high pair. Example:
      // nK 4 allows only the high pair.
      if( ( nK & 1 ) == 1 && ( nCard = findCardsOfCount( m_aCategories[ 2 ], 4, 0, 12, false, 0 ) ) != -1 )
      {
         m_nThisCard = nCard;
         return true;
      }

      if( ( nK >> 1 & 1 ) == 1 && CountInRange( m_aCategories[ 1 ], 48, 52 ) == 4 )
      {
         m_nThisCard = m_aCategories[ 1 ];
         return true;
      }

      if( ( nK >> 2 & 1 ) == 1 && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) == 3 )
      {
         m_nThisCard = m_aCategories[ 0 ];
         return true;
      }

      return false;
   }
//------------------------------------------------------------------

   private boolean TryFinesse( int nLength )
   {
      // nLength is the encoded played set; kinds 3–10 call the table's search for that kind for
      // this seat, passing the played rank plus 2 and, for runs, the length from bits 8–11. Any
      // result other than -1 is stored and reported as success.
      long nCard = 0;

      switch( nLength & 0xf )
      {
      case 3:
         nCard = m_pDeal.findTrips( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;

      case 4:
         nCard = m_pDeal.findTripWithKicker( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;

      case 5:
         nCard = m_pDeal.findTripWithPair( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;

      case 6:
         nCard = m_pDeal.findStraight( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 7:
         nCard = m_pDeal.findPairChain( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 8:
         nCard = m_pDeal.findTripChain( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 9:
         nCard = m_pDeal.findPlaneWithKickers( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 10:
         nCard = m_pDeal.findPlaneWithPairs( ( byte )m_nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      default:
         break;
      }

      if( nCard != -1 )
      {
         m_nThisCard = nCard;
         return true;
      }
      return false;
   }
//------------------------------------------------------------------

   private boolean TryGamble( int nLength )
   {
      // Like TryFinesse but covering kinds 1–13 and reading the table's copy of this hand; only a
      // result of -1 reaches the fallback at the end.
      long nCard = 0;
      byte nPosition = ( byte )m_nPosition;

      switch( nLength & 0xf )
      {
      case 1:
      {
         long longHand = m_pDeal.hands[ nPosition ];

         nCard = -1;
         // Single: the lowest held card from the played rank's first bit upward, through bit 53.
         for( int i = ( ( nLength >> 4 ) & 0xf ) << 2; i < 54; i++ )
            if( ( ( longHand >> i ) & 1 ) > 0 )
            {
               nCard = 1L << i;
               break;
            }
         break;
      }
      case 2:
         nCard = m_pDeal.findPair( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;
      case 3:
         nCard = m_pDeal.findTrips( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;
      case 4:
         nCard = m_pDeal.findTripWithKicker( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;
      case 5:
         nCard = m_pDeal.findTripWithPair( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;
      case 6:
         nCard = m_pDeal.findStraight( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 7:
         nCard = m_pDeal.findPairChain( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 8:
         nCard = m_pDeal.findTripChain( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 9:
         nCard = m_pDeal.findPlaneWithKickers( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 10:
         nCard = m_pDeal.findPlaneWithPairs( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2, ( ( nLength >> 8 ) & 0xf ) );
         break;
      case 11:
      {
         // four of a kind plus the two lowest other cards
         long nFour = m_pDeal.findQuad( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );

         nCard = -1;
         if( nFour != -1 )
         {
            // Adds the two lowest-bit cards outside the four, which may share a rank; with fewer
            // than two such cards nCard stays -1.
            long longList = m_pDeal.hands[ nPosition ] - nFour;
            byte k = 0;
            for( int i = 0; i < 54; i++ )
               if( ( ( longList >> i ) & 1 ) > 0 )
               {
                  k++;
                  nFour |= 1L << i;

                  if( k == 2 )
                  {
                     nCard = nFour;
                     break;
                  }
               }
         }
         break;
      }
      case 12:
         nCard = m_pDeal.findQuadWithPairs( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         break;
      case 13:
         // A four from the played rank argument, else the table's findJokers result; returns
         // directly and skips the general fallback.
         nCard = m_pDeal.findQuad( nPosition, ( ( nLength >> 4 ) & 0xf ) + 2 );
         nCard = nCard == -1 ? m_pDeal.findJokers( nPosition ) : nCard;

         if( nCard != -1 )
         {
            m_nThisCard = nCard;
            return true;
         }

         return false;
      case 14:
         // Nothing here answers kind 14.
         return false;
      default:
         break;
      }

      // Fallback for a failed search: findQuad with 2 as rank argument, then findJokers.
      if( nCard == -1 )
      {
         nCard = m_pDeal.findQuad( nPosition, 2 );
         nCard = nCard == -1 ? m_pDeal.findJokers( nPosition ) : nCard;

         if( nCard != -1 )
         {
            m_nThisCard = nCard;
            return true;
         }

         return false;
      }

      m_nThisCard = nCard;
      return true;
   }
//------------------------------------------------------------------

   private long FindCardOfSuit( long Cards, int nLow, int nSuitQuantity, int nRev )
   {
      long nCard;

      // Searches ranks nLow–12 first; a single may then come from a lone high card, the lowest
      // held of bits 52–53 for nLow below 14 and only bit 53 for 14. Both high cards held together
      // are never split here.
      if( ( nCard = countCardsOfSuit( Cards, nLow, 13, nSuitQuantity, nRev ) ) != -1 )
         return nCard;

      if( nSuitQuantity == 1 && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) > 0 && ( ( m_aCategories[ 0 ] >> 52 ) & 3 ) != 3 )
      {
         if( nLow < 14 )
         {
            for( int i = 52; i < 54; i++ )
               if( ( ( m_aCategories[ 0 ] >> i ) & 1 ) > 0 )
                  return 1L << i;
         }

         if( nLow == 14 && ( ( m_aCategories[ 0 ] >> 53 ) & 1 ) != 0 )
            return 1L << 53;
      }

      return -1;
   }
//------------------------------------------------------------------

   private boolean TryCover( long Cards, int nRank, int nPlayedBy, int nCount )
   {
      // Plays the candidate; else, when the player is down to fewer than two plays, a reserved
      // set, then nCount cards from any rank at or above nRank up to the bits 52–55 nibble, taken
      // from the whole hand even if that breaks a group.
      if( Cards != -1 )
      {
         m_nThisCard = Cards;
         return true;
      }

      if( m_pDeal.players[ nPlayedBy ].m_nLongSuitQuantityCount < 2 )
      {
         if( TryUseReservedSuits( 7 ) )
            return true;

         long nCard = countCardsOfSuit( m_longHand, nRank, 14, nCount, 0 );

         // Against rank 14 the range search finds nothing, so only the bit-53 card can answer as a
         // single.
         if( nRank == 14 && nCount == 1 && ( ( m_aCategories[ 0 ] >> 53 ) & 1 ) > 0 )
            nCard = 1L << 53;

         if( nCard != -1 )
         {
            m_nThisCard = nCard;
            return true;
         }
      }

      return false;
   }
//------------------------------------------------------------------

   private static long countCardsOfSuit( long pCards, int nLow, int nHigh, int nSuitQuantity, int nRev )
   {
      // nSuitQuantity cards of the first rank in nLow..nHigh-1 that has them
      long longExtract = 0;
      int nCount = 0;
      int j;

      // Returns the lowest nSuitQuantity bits of the first rank, scanning up for nRev 0 or down
      // for nRev 1, that holds at least that many; any other nRev gives -1. Example: nSuitQuantity
      // 2 with rank 5 holding one card and rank 6 three takes the two lowest bits of rank 6.
      if( nRev == 0 )
      {
         for( j = nLow; j < nHigh; j++ )
         {
            longExtract = 0;
            nCount = 0;

            if( ( ( pCards >> ( j << 2 ) ) & 0xf ) > 0 )
            {
               for( int i = 0; i < 4; i++ )
                  if( ( ( pCards >> ( ( j << 2 ) + i ) ) & 1 ) > 0 )
                  {
                     nCount++;
                     longExtract |= 1L << ( ( j << 2 ) + i );

                     if( nCount == nSuitQuantity )
                        return longExtract;
                  }
            }
         }
      }

      if( nRev == 1 )
      {
         for( j = nHigh - 1; j >= nLow; j-- )
         {
            longExtract = 0;
            nCount = 0;

            if( ( ( pCards >> ( j << 2 ) ) & 0xf ) > 0 )
            {
               for( int i = 0; i < 4; i++ )
                  if( ( ( pCards >> ( ( j << 2 ) + i ) ) & 1 ) > 0 )
                  {
                     nCount++;
                     longExtract |= 1L << ( ( j << 2 ) + i );

                     if( nCount == nSuitQuantity )
                        return longExtract;
                  }
            }
         }
      }
      return -1;
   }
//------------------------------------------------------------------

   private boolean TryLead( long Cards, int nPlayedBy, int nPartner )
   {
      // Strategy 2 plays any candidate; otherwise only a non-lead seat answering its partner with
      // two groups or fewer left plays.
      if( m_nStrategy == 2 && Cards != -1 )
      {
         m_nThisCard = Cards;
         return true;
      }

      if( m_nPosition != m_pDeal.leadSeat && nPlayedBy == nPartner && m_nSuitQuantityCount <= 2 && Cards != -1 )
      {
         m_nThisCard = Cards;
         return true;
      }

      return false;
   }
//------------------------------------------------------------------
}
//------------------------------------------------------------------
