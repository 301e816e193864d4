/*
 * Extends Result with Datas, which holds a session id, a User and a Company, plus Member and
 * ShopUser lists that start as empty ArrayLists.
 */
package me.obroria.wumiapp.Result;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.entity.Company;
import me.obroria.wumiapp.entity.Member;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShopUser;
import me.obroria.wumiapp.entity.User;

public class LoginResult extends Result {
    public Datas datas;

    public class Datas {
        public String sessionId;
        public User user;
        public Company company;
        public List<Member> members = new ArrayList<>();
        public List<ShopUser> shopUsers = new ArrayList<>();
    }
}
