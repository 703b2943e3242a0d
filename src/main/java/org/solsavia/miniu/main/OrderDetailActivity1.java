package org.solsavia.miniu.main;

public class OrderDetailActivity1 extends DldqActivity {
}
