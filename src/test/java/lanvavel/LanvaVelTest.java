/*
 * Plays the LanvaVel poker MIDlet end to end in MicroEmulator's headless mode, pressing keys on
 * its canvases and then reading the game canvas's public fields. Before each test, start()
 * launches a fresh MIDlet and waits for its intro canvas. nextCards swaps the canvas's static
 * random source so deals are fixed, and press drives keyPressed. The tests observe state 0 waiting
 * for a deal, 1 choosing holds, 2 showing a scored hand, 3 doubling and 9 out of credits.
 * assertShown and assertQuit poll because display changes and quitting finish on the emulator's
 * own thread.
 */
package lanvavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (a new in-memory record store at each
 * start) and plays it by pressing keys on its canvases as the phone does.
 */
public class LanvaVelTest {
    /**
     * Soft-key codes that keyPressed receives on the full-screen game canvas.
     */
    static final int LEFT = -6, RIGHT = -7;

    LanvaVel midlet;
    PokerCanvas game;

    @Before
    public void start() throws Exception {
        // Loading the MIDlet with the system class loader puts its classes in the same class space
        // as this test, so the cast to LanvaVel below succeeds.
        Headless.main(new String[] {"--appclassloader", "system", "lanvavel.LanvaVel"});
        midlet = (LanvaVel) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
        assertShown(midlet.introCanvas);
    }

    /** Waits, bounded, for Display.setCurrent, which the emulator carries out on its own thread. */
    void assertShown(Displayable expected) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, before assertSame reports whatever
        // is shown.
        for (int n = 0; n < 100 && midlet.display.getCurrent() != expected; n++) Thread.sleep(50);
        assertSame(expected, midlet.display.getCurrent());
    }

    /** Card code for suit 1..4 and rank 1..13 (13 is the ace). */
    static int card(int suit, int rank) {
        // For example, card(2, 10) = 13 + 10 = 23, the jack of suit 2, and card(1, 13) = 13, the
        // ace of suit 1.
        return (suit - 1) * 13 + rank;
    }

    /** Makes the next cards dealt, in order, the given codes. */
    static void nextCards(final int... codes) {
        // Each code is returned less one, so the canvas deals exactly that code, as the hand
        // assertions check; once the codes run out, nextInt falls back to ordinary random values.
        PokerCanvas.random = new Random() {
            int next;
            public int nextInt() {
                return next < codes.length ? codes[next++] - 1 : super.nextInt();
            }
        };
    }

    /** Waits, bounded, for the MIDlet to end and hand the emulator back to its launcher. */
    void assertQuit() throws InterruptedException {
        // Once the MIDlet ends, the bridge reports a different current MIDlet.
        for (int n = 0; n < 100 && MIDletBridge.getCurrentMIDlet() == midlet; n++) Thread.sleep(50);
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    /** Reads the credits saved at quit, as the next run's loadCredits does. */
    static int savedCredits() throws Exception {
        // The false argument means the store is not created, so this throws if quitting wrote
        // nothing.
        RecordStore store = RecordStore.openRecordStore("LanvaVelDB", false);
        // The newest record has the highest ID, one below getNextRecordID.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    void press(int... keys) {
        // Calls keyPressed directly on the test thread, whatever is on screen, so assertions can
        // follow at once.
        for (int key : keys) game.keyPressed(key);
    }

    int[] hand() {
        int[] hand = new int[5];
        // Slots 1 to 5 of cards hold the hand, and slots 6 to 10 hold the stash that the draw
        // uses.
        System.arraycopy(game.cards, 1, hand, 0, 5);
        return hand;
    }

    boolean[] held() {
        boolean[] held = new boolean[5];
        System.arraycopy(game.held, 1, held, 0, 5);
        return held;
    }

    /** Deals J J 2 3 5, keeps the pre-held jacks and draws J Q K: three jacks win 4. */
    void winThreeJacks() {
        // Codes 10 and 23 are jacks, and 1, 2 and 30 are a 2, a 3 and a 5; the draw replaces those
        // three with 36, 37 and 38, the jack, queen and king of suit 3.
        nextCards(10, 23, 1, 2, 30, 36, 37, 38, 39, 40);
        press(RIGHT, RIGHT);
        assertEquals(4, game.handScore);
    }

    @Test
    public void startShowsIntroWithTenCreditsAndAnyKeyShowsTheGame() throws Exception {
        assertEquals(10, game.credits);
        midlet.introCanvas.keyPressed('0');
        assertShown(game);
    }

    @Test
    public void dealTakesACreditDealsTenDistinctCardsAndMarksHolds() {
        // 1 comes twice: the second one is drawn again.
        nextCards(10, 23, 1, 2, 1, 30, 40, 41, 42, 43, 44);
        press(RIGHT);
        assertEquals(1, game.state);
        // A deal costs one credit, taking 10 to 9.
        assertEquals(9, game.credits);
        // The repeated 1 is skipped, so 30 fills the fifth slot and the stash takes 40 to 44.
        assertArrayEquals(new int[] {10, 23, 1, 2, 30}, hand());
        // The pair of jacks is held in advance because it already pays.
        assertArrayEquals(new boolean[] {true, true, false, false, false}, held());
        Set<Integer> distinct = new HashSet<Integer>();
        for (int i = 1; i <= 10; i++) {
            assertTrue(game.cards[i] >= 1 && game.cards[i] <= 52);
            distinct.add(game.cards[i]);
        }
        assertEquals(10, distinct.size());
    }

    @Test
    public void keysOneToFiveToggleHolds() {
        nextCards(10, 23, 1, 2, 30, 40, 41, 42, 43, 44);
        // '1' releases the first jack, and '3' and '4' hold those cards.
        press(RIGHT, '1', '3', '4');
        assertArrayEquals(new boolean[] {false, true, true, true, false}, held());
        press('3');
        assertArrayEquals(new boolean[] {false, true, false, true, false}, held());
    }

    @Test
    public void drawReplacesCardsNotHeldFromTheStashInOrder() {
        nextCards(10, 23, 1, 2, 30, 36, 37, 38, 39, 40);
        // Only slots 2 and 5 stay held, so slots 1, 3 and 4 take 36, 37 and 38 in turn, making a
        // pair of jacks that pays 1.
        press(RIGHT, '1', '5');
        press(RIGHT);
        assertEquals(2, game.state);
        assertArrayEquals(new int[] {36, 23, 37, 38, 30}, hand());
        assertEquals(1, game.handScore);
    }

    @Test
    public void scoreTablePaysAndPreHolds() {
        // Payouts run from a royal flush (500) down to jacks or better (1); -1 means no win, for
        // example a pair of tens. The pattern marks the cards that make the win.
        Object[][] table = {
            // cards, payout, pre-held
            {new int[] {card(1, 9), card(1, 10), card(1, 11), card(1, 12), card(1, 13)}, 500, "HHHHH"},
            {new int[] {card(2, 4), card(2, 5), card(2, 6), card(2, 7), card(2, 8)}, 100, "HHHHH"},
            {new int[] {card(1, 5), card(2, 5), card(3, 5), card(4, 5), card(1, 9)}, 25, "HHHH."},
            {new int[] {card(1, 12), card(2, 2), card(3, 12), card(4, 2), card(2, 12)}, 7, "H.H.H"},
            {new int[] {card(3, 1), card(3, 3), card(3, 5), card(3, 7), card(3, 12)}, 6, "HHHHH"},
            {new int[] {card(1, 5), card(2, 6), card(3, 7), card(4, 8), card(1, 9)}, 5, "HHHHH"},
            {new int[] {card(1, 13), card(2, 1), card(3, 2), card(4, 3), card(1, 4)}, 5, "HHHHH"},
            {new int[] {card(1, 7), card(2, 7), card(3, 7), card(4, 2), card(1, 11)}, 4, "HHH.."},
            {new int[] {card(1, 3), card(2, 3), card(3, 8), card(4, 8), card(1, 11)}, 1, "HHHH."},
            {new int[] {card(1, 1), card(2, 10), card(3, 5), card(4, 10), card(1, 7)}, 1, ".H.H."},
            {new int[] {card(1, 9), card(2, 9), card(3, 5), card(4, 2), card(1, 13)}, -1, "....."},
            {new int[] {card(1, 1), card(2, 3), card(3, 5), card(4, 7), card(1, 13)}, -1, "....."},
        };
        for (Object[] row : table) {
            // Writes the hand straight into slots 1 to 5 without dealing, and evaluateHand sets
            // both handScore and held.
            System.arraycopy((int[]) row[0], 0, game.cards, 1, 5);
            game.evaluateHand();
            String held = "";
            for (boolean h : held()) held += h ? "H" : ".";
            assertEquals(row[1], game.handScore);
            assertEquals(row[2], held);
        }
    }

    @Test
    public void collectAddsTheWinAndWaitsForADeal() throws Exception {
        winThreeJacks();
        // LEFT on a scored hand collects it: 9 credits after the deal plus the 4 won.
        press(LEFT);
        assertEquals(0, game.state);
        assertEquals(9 + 4, game.credits);
        // A pause, such as a call, and the resume keep the game and the credits won.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // Calls the lifecycle methods the platform calls on an interruption and a return.
        host.pauseApp();
        host.startApp();
        assertSame(game, midlet.gameCanvas);
        assertEquals(9 + 4, game.credits);
    }

    @Test
    public void doubleBeatsTiesOrLosesAgainstTheFirstCard() {
        winThreeJacks();
        // The first card is a 7; the stash holds a 9, a 7 and two 2s.
        int[] againstASeven = {card(1, 6), card(2, 8), card(3, 6), card(4, 1), card(2, 1)};
        nextCards(againstASeven);
        // RIGHT on a win starts a double; the four other slots hold 53, outside the card codes 1
        // to 52.
        press(RIGHT);
        assertEquals(3, game.state);
        assertArrayEquals(new int[] {card(1, 6), 53, 53, 53, 53}, hand());
        // Key '1' names the first card itself, so it is no choice and the double goes on.
        press('1');
        assertEquals(3, game.state);
        // The 9 beats the 7, so the win doubles from 4 to 8 and the whole stash is shown.
        press('2');
        assertEquals(2, game.state);
        assertEquals(8, game.handScore);
        assertArrayEquals(againstASeven, hand());

        nextCards(againstASeven);
        // The second 7 ties, which keeps the 8 and sets retry.
        press(RIGHT, '3');
        assertTrue(game.retry);
        assertEquals(8, game.handScore);

        game.retry = false; // as the paint that shows "Try again" does
        nextCards(againstASeven);
        // The 2 loses to the 7.
        press(RIGHT, '4');
        assertEquals(-1, game.handScore);
        // The lost double costs nothing more than the deal.
        press(LEFT);
        assertEquals(0, game.state);
        assertEquals(9, game.credits);
    }

    @Test
    public void aWinOver100IsPaidAtOnce() {
        nextCards(card(1, 9), card(1, 10), card(1, 11), card(1, 12), card(1, 13), 1, 2, 3, 4, 5);
        // All five cards are held, so the draw takes nothing from the stash 1 to 5.
        press(RIGHT, RIGHT);
        assertEquals(500, game.handScore);
        // A win over 100 is not offered a double: RIGHT pays it and returns to state 0.
        press(RIGHT);
        assertEquals(0, game.state);
        assertEquals(9 + 500, game.credits);
    }

    @Test
    public void poundShowsTheHelpPictureUntilAKey() throws Exception {
        // Each test begins on the intro canvas, so the game is brought up first.
        midlet.showGameCanvas();
        assertShown(game);
        // '#' puts the help image on the intro canvas and shows that canvas.
        press(Canvas.KEY_POUND);
        assertShown(midlet.introCanvas);
        assertNotNull(midlet.helpImage);
        assertSame(midlet.helpImage, midlet.introCanvas.introImage);
        midlet.introCanvas.keyPressed('5');
        assertShown(game);
    }

    @Test
    public void sixShowsTheHelpTextAndBackReturns() throws Exception {
        press('6');
        assertShown(midlet.helpForm);
        // Sends the form a Back command labelled HelpForm.backLabel, the way the emulator's
        // display passes on a command.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                .commandAction(new Command(HelpForm.backLabel, Command.SCREEN, 0), midlet.helpForm);
        assertShown(game);
    }

    @Test
    public void sequence78987UnlocksTheStarKey() {
        game.credits = 0;
        // The second 7 breaks 7 8 9 8 7 and resets it, so the run that follows is incomplete and
        // the star does nothing.
        press(RIGHT, '7', '7', '8', '9', '8', '7', Canvas.KEY_STAR);
        assertFalse(game.showAllCards);
        assertEquals(0, game.credits);
        // The last 7 above began a new sequence: a wrong key starts it over.
        press('9', '7', '8', '9', '8', '7', Canvas.KEY_STAR);
        assertTrue(game.showAllCards);
        // Unlocking also grants one credit, taking 0 to 1.
        assertEquals(1, game.credits);
        // A second star turns the view off again.
        press(Canvas.KEY_STAR);
        assertFalse(game.showAllCards);
    }

    @Test
    public void quitSavesTheCreditsForTheNextRun() throws Exception {
        game.credits = 7;
        // LEFT while waiting for a deal quits and saves the credits.
        press(LEFT);
        assertQuit();
        assertEquals(7, savedCredits());
    }

    @Test
    public void withoutCreditsADealLeadsToState9WhereASoftKeyQuits() throws Exception {
        game.credits = 0;
        // With no credits, RIGHT moves to state 9 instead of dealing.
        press(RIGHT);
        assertEquals(9, game.state);
        press(RIGHT);
        assertQuit();
        assertEquals(0, savedCredits());
    }
}
