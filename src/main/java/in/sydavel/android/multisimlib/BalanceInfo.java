/*
 * Mutable holder for one balance reading: its amount, which balance it is, its unit and when it
 * was taken. BalanceUpdateService sets the time from System.currentTimeMillis. Amount, type and
 * unit are also public fields, so the setters are not the only way to change them.
 */
package in.sydavel.android.multisimlib;

public class BalanceInfo {
    public double balance;
    public BalanceType balanceType;
    public BalanceUnit balanceUnit;
    private long lastUpdated;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public BalanceType getBalanceType() {
        return balanceType;
    }

    public BalanceUnit getBalanceUnit() {
        return balanceUnit;
    }

    public void setBalanceUnit(BalanceUnit balanceUnit) {
        this.balanceUnit = balanceUnit;
    }

    public void setBalanceType(BalanceType balanceType) {
        this.balanceType = balanceType;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
