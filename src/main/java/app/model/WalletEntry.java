/*
 * Holds one wallet history row as it was set, with amounts and dates kept as text. Several getters
 * read fields under other names.
 */
package app.model;

/**
 * One wallet transaction, or a month header row of the wallet history.
 */
public class WalletEntry {
    private String id;
    /**
     * Read through getAmount.
     */
    private String addedWallet;
    /**
     * Read through getRemainingBalance.
     */
    private String totalWalletAmount;
    private String createdDate;
    /**
     * Read through getCreatedAt, while createdDate is read through getDate.
     */
    private String createdTime;
    /**
     * Read through getTransactionType, not through getWalletStatus.
     */
    private int walletStatus;
    /**
     * This is the field getWalletStatus returns.
     */
    private int walletCommentId;
    private int fromAmount;
    private String toCurrencyCode;
    private String fromCurrencyCode;

    public void setId(String id) {
        this.id = id;
    }

    public void setAddedWallet(String addedWallet) {
        this.addedWallet = addedWallet;
    }

    public String getAmount() {
        return addedWallet;
    }

    public void setTotalWalletAmount(String totalWalletAmount) {
        this.totalWalletAmount = totalWalletAmount;
    }

    public String getRemainingBalance() {
        return totalWalletAmount;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getDate() {
        return createdDate;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getCreatedAt() {
        return createdTime;
    }

    public void setWalletStatus(int walletStatus) {
        this.walletStatus = walletStatus;
    }

    public int getTransactionType() {
        return walletStatus;
    }

    public void setWalletCommentId(int walletCommentId) {
        this.walletCommentId = walletCommentId;
    }

    public int getWalletStatus() {
        return walletCommentId;
    }

    public void setFromAmount(int fromAmount) {
        this.fromAmount = fromAmount;
    }

    public void setToCurrencyCode(String toCurrencyCode) {
        this.toCurrencyCode = toCurrencyCode;
    }

    public void setFromCurrencyCode(String fromCurrencyCode) {
        this.fromCurrencyCode = fromCurrencyCode;
    }

}
