/*
 * A serializable result holding a message, a payload and a success flag, with SIGN_IN_STEP mapping
 * each sign-in step to a fixed number through Val().
 */
package com.dallatec.ecgproject.utility;

import java.io.Serializable;

public class JR implements Serializable {
    public String Mess;
    public Object Data;
    public boolean Ok;
    public enum SIGN_IN_STEP {SignUp(1), VerifyCode(2), Login(3),
        VCExpired(4), PhoneNotFound(5), VCInvalid(6), Success(7), Failed(8);
        int value;
        SIGN_IN_STEP(int i) {value = i;}
        public int Val(){return value;}
    }
}
