/**
 * STAND-IN for the billing (in-app purchase) service, which is a host that can't be had here.
 * It is not the real service and never takes money: it answers UNPAID. No purchase completes
 * and no unlock code is accepted. Only a test's own call to setPaid(true) makes it answer paid;
 * nothing in the game calls setPaid.
 *
 * GameState's billing calls (isPurchaseOk, getEvent, setLanguage, getLabels, selectLabel,
 * getEntries, applyEntry, getPriceValue, getSubtitle, getFieldText, getFieldValue, setCurrency,
 * canContinue, checkCode, commit) come here. getEvent reports the state of the session as the
 * IAP screens read it (EventPlayer.updateScreen):
 *   0 ready, wants the language; 4 labels to choose; 5 entries to choose; 10 prices ready;
 *   1 order sent, payment pending; 7 paid; 2 an open order waits for its unlock code;
 *   -1 order refused.
 * An order is answered pending once, then refused for want of payment. The refused order stays
 * open for its unlock code, as premium-message billing keeps it: the next time the shop asks,
 * the service wants that code; a refused code drops the order.
 */
public final class Billing {

    private static boolean paid;
    private static int state;
    private static boolean orderOpen;

    private Billing() {
    }

    /** For tests only: makes orders and codes go through (true) or back to unpaid (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** For tests only: a fresh session with no open order. */
    public static void reset() {
        state = 0;
        orderOpen = false;
    }

    /** The service can be reached (the stand-in always can; it only refuses to be paid). */
    public static boolean isPurchaseOk() {
        return true;
    }

    public static int getEvent() {
        if (state == 1) {
            // The order has been seen pending once; a payment would now arrive or not.
            state = paid ? 7 : -1;
            return 1;
        }
        if (state == -1) {
            // Refusal is told once; the session is back to its prices, the order stays open.
            state = 10;
            return -1;
        }
        if (state == 10 && orderOpen) {
            return 2;
        }
        return state;
    }

    public static void setLanguage(String language) {
        if (state == 0) {
            state = 4;
        }
    }

    public static String[] getLabels() {
        return new String[] {"stand-in"};
    }

    public static void selectLabel(String label) {
        if (state == 4) {
            state = 5;
        }
    }

    public static int[] getEntries() {
        return new int[] {0};
    }

    public static void applyEntry(int entry) {
        if (state == 5) {
            state = 10;
        }
    }

    /** The price of the small (2) or large (3) pack, as the service would show it. */
    public static String getPriceValue(int type) {
        if (type == 2) {
            return "0.99";
        }
        if (type == 3) {
            return "1.99";
        }
        return null;
    }

    /** No pack has a subtitle (so no payment link). */
    public static String getSubtitle(int type) {
        return null;
    }

    /** The price line of the terms page. */
    public static String getFieldText(int type) {
        return getPriceValue(type);
    }

    /** No terms text with a link. */
    public static String getFieldValue(int type) {
        return null;
    }

    /** Places an order for the pack: type 2 or 3, "Coin" or "Cash". */
    public static void setCurrency(int type, String name) {
        orderOpen = true;
        state = 1;
    }

    /** Whether an open order can be continued (with its unlock code). */
    public static boolean canContinue() {
        return orderOpen;
    }

    /** Unpaid, every code is refused and drops the open order. */
    public static boolean checkCode(Integer code) {
        if (paid && orderOpen) {
            return true;
        }
        orderOpen = false;
        return false;
    }

    /** Closes the order (after a grant, or when the player leaves the packs). */
    public static void commit() {
        orderOpen = false;
        if (state == 7) {
            state = 10;
        }
    }
}
