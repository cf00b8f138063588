/*
 * Builds the form fields for a payment with new card details through chained setters, each storing
 * one value under a fixed key and returning the same object. validate in the base class then
 * checks the keys listed in getRequiredFields.
 */
package in.dortarix.ec.sdk.api.core;

/**
 * A payment with new card details. Only the name on the card is optional.
 */
public class CardPayment extends AbstractPayment {

    public CardPayment setCardNumber(String cardNumber) {
        setProperty("card_number", cardNumber);
        return this;
    }

    public CardPayment setCardSecurityCode(String cvv) {
        setProperty("card_security_code", cvv);
        return this;
    }

    public CardPayment setCardExpMonth(String month) {
        setProperty("card_exp_month", month);
        return this;
    }

    public CardPayment setCardExpYear(String year) {
        setProperty("card_exp_year", year);
        return this;
    }

    public CardPayment setSaveToLocker(boolean save) {
        setProperty("save_to_locker", String.valueOf(save));
        return this;
    }

    public CardPayment setNameOnCard(String name) {
        setProperty("name_on_card", name);
        return this;
    }

    @Override
    protected String[] getRequiredFields() {
        // name_on_card and save_to_locker are absent from this list, so validate passes without
        // them. save_to_locker holds "true" or "false".
        return new String[]{"card_number", "card_security_code", "card_exp_month", "card_exp_year"};
    }
}
