/*
 * Runs a five-card draw poker hand with a double-or-nothing round, driven entirely by keyPressed.
 * The state field selects the stage: 0 before a deal, 1 while holds are chosen, 2 after the draw
 * or a double, 3 while a double card is picked, and 9 when credits are gone. cards[1..5] is the
 * visible hand and cards[6..10] holds the replacement or hidden double cards; 53 means face down.
 * dealOrDraw fills the cards, evaluateHand turns them into handScore and suggested holds, and
 * paint reads all of it.
 */
package lanvavel;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PokerCanvas extends FullCanvas{
    
    static Random random = new Random();
        
    boolean []held;
    /**
     * payouts maps the hand class from classifyHand (0 for a royal flush up to 8 for jacks or
     * better) to credits won.
     */
    int []cards,payouts;    
    /**
     * Credits won by the current hand, or -1 for no win or a lost double; compareToFirstCard
     * doubles it in place.
     */
    int handScore;
       
    /**
     * Slots 1 to 5 hold the key sequence 7, 8, 9, 8, 7; cheatIndex is the slot expected next.
     */
    int[] cheatSequence;
    int cheatIndex;
    
    /**
     * Set by a tie in the double round; paint clears it after showing the tie message.
     */
    boolean retry;
    boolean showAllCards;
    boolean cheatUnlocked;

    Image []cardImages,  selectedCardImages;  
    String []rankLabels;
    
    LanvaVel midlet;     

    /**
     * i is a field reused as the loop counter in paint and dealOrDraw and as the digit of the
     * pressed key.
     */
    int state, i;
    int credits;
    static final int limit=32;
    static final String prefsName="LanvaVelPrefs";
    
    public PokerCanvas(LanvaVel midlet)
    {
        this.midlet=midlet;       
    }
    
    /**
     * Must run before the first paint: it allocates the arrays that paint and the key handler
     * index, sets the payouts and the cheat sequence, resets state to 0 and loads the images.
     */
    void initGame() {
    
       cardImages = new Image[5];
       selectedCardImages = new Image[5];
       rankLabels = new String[53];    
       held = new boolean[6];
       cards = new int[11];
       payouts= new int[10];

       cheatSequence=new int[6];       
       cheatIndex=1;       
       cheatUnlocked=false;       
        
       retry=false;
        
       payouts[0]=500;
       payouts[1]=100;
       payouts[2]=25;
       payouts[3]=7;
       payouts[4]=6;
       payouts[5]=5;
       payouts[6]=4;
       payouts[7]=1;
       payouts[8]=1;

       cheatSequence[1]=7;
       cheatSequence[2]=8;
       cheatSequence[3]=9;
       cheatSequence[4]=8;
       cheatSequence[5]=7;
                     
       state=0;
      
       Log.log("Credits="+credits);
         try {                    
           // cardImages[0] is the card back and slots 1 to 4 are the suit icons, matching suitOf;
           // the selected set leaves index 0 empty. One failed load skips every load after it.
           cardImages[0]=Image.createImage("/dos.png");
           cardImages[1]=Image.createImage("/pique.png");
           cardImages[2]=Image.createImage("/coeur.png");
           cardImages[3]=Image.createImage("/carreau.png");
           cardImages[4]=Image.createImage("/trefle.png");
    
           selectedCardImages[1]=Image.createImage("/pique_inv.png");
           selectedCardImages[2]=Image.createImage("/coeur_inv.png");
           selectedCardImages[3]=Image.createImage("/carreau_inv.png");
           selectedCardImages[4]=Image.createImage("/trefle_inv.png");
    
        } catch (IOException ex) {  
           Log.log("init()="+ex.toString()); 
        }  
                    
      // Labels for ranks 1 to 13 from rankOf, so rank 1 is the two and rank 13 is the ace.
      rankLabels[1]="2";
      rankLabels[2]="3";
      rankLabels[3]="4";
      rankLabels[4]="5";
      rankLabels[5]="6";
      rankLabels[6]="7";
      rankLabels[7]="8";
      rankLabels[8]="9";
      rankLabels[9]="10";
      rankLabels[10]="J";
      rankLabels[11]="Q";
      rankLabels[12]="K";
      rankLabels[13]="A";
            
    }
        
    void runTest() {
    Log.log("void test()");
    }
    
    /**
     * Each slot is 19 pixels wide, x = (i-1)*19, so slot 5 starts at 76. A value above 52 is drawn
     * as the back image. A selected card is filled with the current color, shown with the inverted
     * suit icon and a white rank, and then black is restored.
     */
    void drawCard(Graphics g,int i,int c,boolean selected) {
        int x=(i-1)*19;
        int y=27;

        if (c>52) {
          g.drawImage(cardImages[0],x,y,Graphics.TOP|Graphics.LEFT);
         }
        else {
          g.drawRoundRect(x+1,y,17,24,8,8);
         
          if (selected) {
             g.fillRoundRect(x+1,y,17,24,8,8); 
          
             g.drawImage(selectedCardImages[suitOf(c)],x+5,y+13,Graphics.LEFT|Graphics.TOP);    
             g.setColor(255,255,255);
             g.drawString(rankLabels[rankOf(c)],x+3,y+3,Graphics.LEFT|Graphics.TOP);
             g.setColor(0,0,0);
          } else {              
             g.drawImage(cardImages[suitOf(c)],x+5,y+13,Graphics.LEFT|Graphics.TOP);    
             g.drawString(rankLabels[rankOf(c)],x+3,y+3,Graphics.LEFT|Graphics.TOP);                 
          }
        }
    }
    
    void drawSmallCard(Graphics g,int i,int c,boolean selected) {
        int x=(i-1)*19;
        int y=15;
        
        if (c<=52) {          
           g.drawImage(cardImages[suitOf(c)],x+8,y,Graphics.LEFT|Graphics.TOP);    
           g.drawString(rankLabels[rankOf(c)],x,y,Graphics.LEFT|Graphics.TOP);
        }
    }
        
    /**
     * The state picks the two soft key labels and the centred message. The screen is then cleared,
     * the labels go to the bottom corners, credits and handScore go to the top corners, and the
     * five hand cards are drawn.
     */
    public void paint(Graphics g)
    {   
        String action1="",action2="";
        String message="";
                
        switch(state) {
        
        case 0:           
            // In state 0 every paint turns all ten cards face down, so a new deal becomes visible
            // only once the state is 1.
            for(i=1;i<=10;i++) 
                cards[i]=53;  
                                               
            action1="Quit";
            action2="Deal";
            showAllCards=false;
            break;
        case 1:                    
            action1="";
            action2="Deal";
            break;
            
        case 2:
            if (handScore>0) {
                message="Win ! Double ?";
                action1="No";
                
                if (retry) {                            
                    message="Try again !";                      
                    action1="";
                    retry=false;                                                                                
                }
                action2="Yes";
            } else {
                message="Loose...";                      
                action1="";
                action2="Play again";                                              
            }
            break;
        case 3:
             message="";
             action1="";                 
             action2="";                                              
             break;
             
        case 4:
                message="Play again";                      
                action1="";
                action2="";                                              
                break;
        case 9:
                message="No more credits !";
                action1="Quit";
                action2="Quit";                                              
                break;
        }    
                 
        Font font;
        font=g.getFont();
              
        g.setColor(255,255,255);        
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,0,0);           
        g.drawString(action1,0,                  getHeight()-font.getHeight(),Graphics.LEFT|Graphics.TOP);        
        g.drawString(action2,getWidth()-font.stringWidth(action2),getHeight()-font.getHeight(),Graphics.LEFT|Graphics.TOP);                     
    
        g.drawString("$: "+credits,0,0,Graphics.LEFT|Graphics.TOP);
        String str=""+handScore;
        g.drawString(str,getWidth()-font.stringWidth(str)    ,0,Graphics.LEFT|Graphics.TOP);               
    
        g.drawString(message,(getWidth()-font.stringWidth(message))/2,15,Graphics.LEFT|Graphics.TOP);
    
        for(int i=1; i<=5; i++) {
            drawCard(g, i,cards[i],held[i]);
            
            if (showAllCards && (state==1 || state==3)) {
                drawSmallCard(g, i,cards[i+5],false);
            }
        }    
    
    }
    
    /**
     * Fills the cards for the current state: a fresh ten-card deal in state 0, the draw in state
     * 1, and the double round's five cards in state 3.
     */
    void dealOrDraw() {

    switch(state) {
       
    case 0:        
        for(i=1; i<=10; i++){            
           cards[i]=Math.abs(random.nextInt())%52+1;                        
           Log.log("i="+i+", cards[i]="+cards[i]);                
           // On a duplicate, j=i-- ends the inner loop and steps i back, so the outer i++ redraws
           // the same slot until it differs from every earlier one.
           for(int j=1; j<i; j++)  
              if (cards[i]==cards[j])          
                 j=i--;
        }
        
        for(i=1; i<=5; i++)
            held[i]=false;
        break;
        
    case 1:
       {int j=6;
        for(i=1; i<=5; i++) {
            if (held[i]==false)
               cards[i]=cards[j++];
            held[i]=false;
        }
       }    
       break;
    case 3:
       for(i=1; i<=5; i++) {
          cards[i]=Math.abs(random.nextInt())%52+1;                        
          Log.log("i="+i+", cards[i]="+cards[i]);                
          for(int j=1; j<i; j++)  
              if (cards[i]==cards[j])          
                 j=i--;
       }
             
       // The five fresh cards are copied to slots 6 to 10. Card 1 stays face up as the card to
       // beat, and slots 2 to 5 show face down.
       for(i=1;i<=5;i++) {
          cards[5+i]=cards[i];
          if (i>1) cards[i]=53;
          held[i]=false;
       } 
       showAllCards=false;
       break;
    }
    } 

   /**
    * Cards 1 to 52 form four runs of 13, so 27 gives suit (27-1)/13+1 = 3; 53, the face-down
    * value, gives 0.
    */
   int suitOf(int i) {
     return i==53?0:(i-1)/13+1;
   }

   /**
    * Position inside the suit's run: 27 gives 27-13*2 = 1, the two, and 13 gives 13, the ace.
    */
   int rankOf(int i) {
     return i==53?0:i-13*(suitOf(i)-1);
   }

   /**
    * The soft keys (-6 left, -7 right) advance the state machine. Keys 1 to 5 toggle holds or pick
    * the double card, 7, 8 and 9 enter the cheat sequence, * toggles the cheat view, and # and 6
    * open the help screens.
    */
   public void keyPressed(int keyCode) {
       
   Log.log("keyCode "+keyCode);

   switch(keyCode) {   
     
   case KEY_STAR:
       
       if (cheatUnlocked==false) break;
       
       showAllCards=!showAllCards;
       Log.log("triche="+showAllCards);
       
       if (state==9) credits++;
       repaint();       
       break;

     case KEY_NUM7:      
     case KEY_NUM8:
     case KEY_NUM9:               
       // KEY_NUMn equals the character code of digit n, so this yields the digit itself.
       i=keyCode-'0';
       
       // A matching key advances the slot, and a match at slot 5 unlocks the cheat. Any other key
       // among 7, 8 and 9 restarts at slot 1 without being checked as a new first key.
       if (cheatSequence[cheatIndex]==i) {
           if (cheatIndex==5) {
               cheatUnlocked=true;
               Log.log("cheat enabled");
           }
           else
            cheatIndex++;                    
       } else cheatIndex=1;
       
       Log.log(""+cheatIndex);
       
       break;
   case KEY_NUM1:
   case KEY_NUM2:
   case KEY_NUM3:
   case KEY_NUM4:
   case KEY_NUM5:
       
       i=keyCode-'0';
       
       switch(state) {
       case 1:
       case 2:
           held[i]=!held[i];
           break;
       case 3:
           // Card 1 is the card to beat, so key 1 is ignored. Picking 2 to 5 turns all four over
           // from slots 7 to 10, marks the pick and scores it against card 1.
           if (i>1) {
              for(int j=2;j<=5;j++)
                  cards[j]=cards[j+5];
           held[i]=true;
           compareToFirstCard(i);
           state=2;
          }
          break;
       }
       repaint();
       break;                                  
   case -6: // left soft key
       Log.log("action gauche");
       switch(state) {
       case 0:         
           midlet.destroyApp(true);
           break;           
       // Collect the win unless a tie is pending. A loss (-1) was paid with the deal.
       case 2:
           if (retry==false) { 
               state=0;
               if (handScore>0) credits+=handScore;
                      
           }            
           break;
       case 9:
           midlet.destroyApp(true);          
       }
       repaint();
       break;
   case -7: // right soft key
       Log.log("action droite");
       switch(state) {
       case 0:
            // A deal costs one credit, and evaluateHand presets the suggested holds before the
            // player toggles them.
            if (credits>0) {
                credits--;
                dealOrDraw();
                evaluateHand();
                state=1;
            }
            else
                state=9;
            
           break;
       case 1:
           dealOrDraw();
           evaluateHand();
           state=2;
           break;

       case 2:
           // Wins up to 100 go to the double round, and larger wins, such as 500, are added at
           // once. After a tie, the same handScore is put at stake again.
           if (handScore>0) {
               if (handScore<=100) { 
                   state=3;
                   dealOrDraw();
               } else {
                   state=0;
                   dealOrDraw();
                   credits+=handScore;
               }                   
           } else
               state=0;
           break;
       case 9:
          midlet.destroyApp(true);                
       }
       repaint();
       break;

   case KEY_POUND: // show Large Help
      Log.log("ShowHelp()");
      midlet.showIntroCanvas();
      break;

   case KEY_NUM6: // show text Help
      Log.log("ShowTxtHelp()");
      midlet.showHelpForm();
      break;
      
  }
    
 }    
    
/**
 * Counts the suits and ranks of cards 1 to 5 and lets classifyHand grade the rank groups. Flush
 * and straight are checked only when no group scores (-1). A grade of 0 or more is then swapped
 * for its payout, and each card's suggested hold comes from shouldHold.
 */
void evaluateHand() {
   int i;
   int lowAce;
   int nPair;
   int pair,pair2,three,four;
   int []suit,rank;
   int flush;
   int straight;

   suit=new int[6]; // suit index 1..4
   rank=new int[15]; // rank index 1..13, 13=Ace
   
   pair=0;
   pair2=0;
   three=0;
   four=0;
   lowAce=0;
   flush=0;
   straight=0;
    
   for(i=1;i<=5;i++)
     suit[i]=0;
     
   for(i=0;i<=13;i++)
     rank[i]=0;
     
   for(i=1; i<=5; i++) suit[suitOf(cards[i])]++;
   for(i=1; i<=5; i++) rank[rankOf(cards[i])]++;
    
   // Ranks are scanned upward, so with two pairs, pair holds the lower rank and pair2 the higher.
   for(i=0; i<=13; i++) {
       if (rank[i]==4) four=i;
       if (rank[i]==3) three=i;
       if (rank[i]==2)
            if (pair==0) pair=i;
            else pair2=i;
   }
   
   handScore=classifyHand( lowAce,  pair,  pair2,  three,  four);
  
   if (handScore==-1) {
    
      for(i=1; i<5; i++) {
        if (suit[i]==5) flush=1;
      }
    
      // nPair counts a run of ranks holding exactly one card and resets on an empty rank; five in
      // a row is a straight, for example ranks 5 to 9.
      nPair=0;
      if (rank[1]==1) nPair=1;
      for(i=2; i<14; i++) {
        if (rank[i]==1) nPair++;
        if (rank[i]==0) nPair=0;
        if (nPair==5) {
          straight=1;
        }
      }
      if (lowAce>0)
        for(i=1; i<10; i++) {
          if (rank[i]+rank[i+1]+rank[i+2]+rank[i+3]+rank[i+4]==4) {
            straight=1;
          }
        }
    
      if (rank[1]==1 && rank[2]==1 && rank[3]==1 && rank[4]==1 && rank[13]==1)
            straight=1;
    
      if (rank[1]==1 && rank[2]==1 && rank[3]==1 && rank[4]==1 && rank[13]==1)
            straight=1;
    
      if (flush==1) // Flush
             handScore=4;
      if (straight==1)  // Straight
             handScore=5;
      if (flush==1 && straight==1) //Straight Flush
             handScore=1;
      if (handScore==1 && rank[12]==1 && rank[13]==1) //Royal Flush
             handScore=0;
   }
    
   // Grade 3, a full house, pays payouts[3] = 7; -1 is kept as the loss marker.
   if (handScore>=0)
      handScore=payouts[handScore];
  
   for(i=1; i<=5; i++)
      if (shouldHold(pair,pair2,three,four, flush,straight,lowAce,rankOf(cards[i]))==1)
     held[i]=true;
   else held[i]=false;
    
}

   /**
    * Later tests override earlier ones: two pairs replace a jacks-or-better pair, and a pair with
    * three of a kind becomes a full house. For example, pair = 11, a queen pair, gives 8, and pair
    * = 3 with three = 7 gives 3.
    */
   int classifyHand(int lowAce, int pair, int pair2, int three, int four) {
        int handClass=-1;

        if (four>0) handClass=2; //4kind
        if (three>0) handClass=6; //3kind
        if (pair>9) handClass=8; //j+

        // For the score:
        // 0: Royal flush
        // 1: Straight flush
        // 2: 4 of a kind
        // 3: Full house
        // 4: Flush
        // 5: Straight
        // 6: 3 of a kind
        // 7: Two pairs
        // 8: Jacks or better
        // 9: None

        if (pair>0 && pair2>0) handClass=7;
        if (pair>0 && three>0) handClass=3;     
        
        return handClass;          
    }

    /**
     * Returns 1 when a card of this rank should be kept: it is part of four or three of a kind,
     * the hand is a flush or straight, it is in either of two pairs, or it is in a lone pair of
     * jacks or better. A zero argument means none, and real ranks run 1 to 13, so zero never
     * matches.
     */
    int shouldHold(int pair, int pair2, int three, int four, int flush,int straight, int lowAce, int rank) {        

        int inPair=0,inPair2=0,hold;
        
        if (rank==pair) inPair=1;
        if (rank==pair2) inPair2=1;

        hold=0;

        if ((rank==four) || (rank==three) || (flush==1) || (straight==1) || (three==1 && pair==1)
            || (inPair==1 && lowAce==1)
            || (inPair==1 && pair>9 && pair2<1))
            hold=1;
        if (inPair==1 && pair2>0) hold=1;
        if (inPair2==1) hold=1;
        if ((inPair==1 || inPair2==1) && (pair>=1 && pair2>=1)) hold=1;
     
        return hold;
    }
    
  /**
   * Compares picked card i with card 1 by rank. A higher card doubles handScore, a lower one sets
   * it to -1, and an equal one sets retry. For example, a king over a queen turns 10 into 20.
   */
  void compareToFirstCard(int i) {
    int diff=rankOf(cards[i])-rankOf(cards[1]);   
        
    if (cards[i]==53) diff=15; // face-down card
        
    if (diff==0)
      retry=true;
    else
      if (diff>0) 
          handScore*=2;
      else
          handScore=-1;
  }
  
}
