/*
 * Extends Result with Datas, which wraps a single Member.
 */
package me.obroria.wumiapp.Result;

import me.obroria.wumiapp.entity.Member;
import me.obroria.wumiapp.entity.Result;

public class MemberResult extends Result {
    public Datas datas;

    public class Datas {
        public Member member;
    }
}
