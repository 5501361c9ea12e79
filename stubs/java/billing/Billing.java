// Stand-in for the app store's billing service, which is not rebuilt here: the purchase that
// WelcomeActivity asks for when the user chooses "Remove ads". It answers unpaid; only a test's
// own call may set it to paid.
package billing;

public final class Billing {
    private static boolean paid = false;

    private Billing() {
    }

    /** Asks for the purchase of the product; true only when it is paid. */
    public static boolean purchase(String product) {
        return paid;
    }

    /** For tests only: makes the purchase answer paid, or unpaid again. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
