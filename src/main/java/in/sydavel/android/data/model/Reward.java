/*
 * Holds one reward entry with its amount, creation time, status, phone number and type, and orders
 * entries by creation time.
 */
package in.sydavel.android.data.model;

public class Reward implements Comparable<Reward> {
    public int reward;
    public long created;
    public String status;
    public String mobileNumber;
    public String rewardType;

    public Reward(int reward, long created, String status, String mobileNumber, String rewardType) {
        this.reward = reward;
        this.created = created;
        this.status = status;
        this.mobileNumber = mobileNumber;
        this.rewardType = rewardType;
    }

    public Long getCreated() {
        return created;
    }

    @Override
    public int compareTo(Reward anotherReward) {
        return this.getCreated().compareTo(anotherReward.getCreated());
    }
}
