/*
 * Holds a merchant account's profile and balances: a linked User, contact details, several money
 * totals in cents kept as Double, an SMS balance and an approval state. Most getters hand the
 * stored field to a GlobalVariable helper (nullToStr, nullToDouble or nullToLong) instead of
 * returning it directly, while name, user and type are returned as stored. The numeric fields
 * start at zero and type starts at TYPE_DEFAULT, so a new instance begins unapproved with zero
 * balances.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

public class Company extends Describertable
{
    //未审批
    public static final Integer TYPE_DEFAULT = 1;
    //已通过审批
    public static final Integer TYPE_APPROVE = 2;

    /** 商家用户 */
    private User user;

    /** 名称 */
    private String name;

    /** 电子邮箱 */
    private String email;

    /** 扫码红包余额（单位：分 */
    private Double rbalance = 0.0;

    /** 低配置费总额(单位：分) */
    private Double totalDeposits = 0.0;

    /** 累计红包盈余：(单位：分) */
    private Double accumulatedSurplus = 0.0;

    /** 累计透支红包：(单位：分) */
    private Double overSpend = 0.0;

    /** 短信余额：(单位：条) */
    private Long smsBalance = 0L;

    /** 联系人 */
    private String contacts;

    /** 地址 */
    private String address;

    /** 电话 */
    private String telPhone;

    /** 商户状态:1待审核,2已审核 */
    private Integer type = TYPE_DEFAULT;

    /**
     * Returned as stored, without the helper the other string getters use, so it stays null until
     * setName is called.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return GlobalVariable.nullToStr(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stored in cents, so 1250.0 stands for 12.50 in the main unit; the three totals below use the
     * same scale.
     */
    public Double getRbalance() {
        return GlobalVariable.nullToDouble(rbalance);
    }

    public void setRbalance(Double rbalance) {
        this.rbalance = rbalance;
    }

    public Double getTotalDeposits() {
        return GlobalVariable.nullToDouble(totalDeposits);
    }

    public void setTotalDeposits(Double totalDeposits) {
        this.totalDeposits = totalDeposits;
    }

    public Double getAccumulatedSurplus() {
        return GlobalVariable.nullToDouble(accumulatedSurplus);
    }

    public void setAccumulatedSurplus(Double accumulatedSurplus) {
        this.accumulatedSurplus = accumulatedSurplus;
    }

    public Double getOverSpend() {
        return GlobalVariable.nullToDouble(overSpend);
    }

    public void setOverSpend(Double overSpend) {
        this.overSpend = overSpend;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Counts messages, not money, and starts at 0L.
     */
    public Long getSmsBalance() {
        return GlobalVariable.nullToLong(smsBalance);
    }

    public void setSmsBalance(Long smsBalance) {
        this.smsBalance = smsBalance;
    }

    public String getContacts() {
        return GlobalVariable.nullToStr(contacts);
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getAddress() {
        return GlobalVariable.nullToStr(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelPhone() {
        return GlobalVariable.nullToStr(telPhone);
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    /**
     * Returned without a helper, so setType(null) makes this null; compare it with TYPE_DEFAULT or
     * TYPE_APPROVE using equals, since all three are Integer objects.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
