package com.obtevio;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void registerAndLogin() throws Exception {
        Phone.start();
        Phone.signUp("13700000001", "Alice");
        System.out.println("SCREEN " + Phone.current().getTitle() + " / " + Phone.text(Phone.current()));
        Thread.sleep(7000);
        System.out.println("SCREEN " + Phone.current().getTitle() + " / " + Phone.text(Phone.current()));
    }
}
