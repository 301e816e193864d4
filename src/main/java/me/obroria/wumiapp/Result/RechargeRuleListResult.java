/*
 * Extends Result with Datas, which holds a RechargeRule list that stays null until it is assigned.
 */
package me.obroria.wumiapp.Result;

import java.util.List;

import me.obroria.wumiapp.entity.RechargeRule;
import me.obroria.wumiapp.entity.Result;

public class RechargeRuleListResult extends Result{
    public Datas datas;

    public class Datas{
        public List<RechargeRule> rechargeRules;
    }
}
