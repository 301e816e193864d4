/*
 * Extends Result with Datas, which holds a client user id, several Double amounts and a message
 * count; todayRecharge alone is a String.
 */
package me.obroria.wumiapp.Result;

import me.obroria.wumiapp.entity.Result;

public class HomeInfoResult extends Result {
    public Datas datas;

    public class Datas {
        /**
         * These are boxed types, so each field stays null unless it is assigned.
         */
        public Long clientUserId;
        public String todayRecharge;
        public Double todayIncome;
        public Double todayTrade;
        public Double accountBalance;
        public Double smsBalance;
        public Integer messages;
    }
}
