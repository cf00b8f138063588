package in.dortarix.ec.sdk.api.core;

/**
 * A payment with a card already saved on the server, named by its token.
 */
public class SavedCardPayment extends AbstractPayment {

    public SavedCardPayment setCardToken(String cardToken) {
        setProperty("card_token", cardToken);
        return this;
    }

    public SavedCardPayment setCardSecurityCode(String cvv) {
        setProperty("card_security_code", cvv);
        return this;
    }

    @Override
    protected String[] getRequiredFields() {
        return new String[]{"card_token", "card_security_code"};
    }
}
