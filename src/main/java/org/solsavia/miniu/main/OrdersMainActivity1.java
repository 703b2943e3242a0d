package org.solsavia.miniu.main;

public class OrdersMainActivity1 extends DldqActivity {
}
