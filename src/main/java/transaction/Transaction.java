package transaction;

/**
 * A payment transaction, known by the address its state is verified at.
 */
public class Transaction {
    private final String verifyUrl;

    public Transaction(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
