package org.solsavia.miniu.main;

public class MyWalletActivity extends DldqActivity {
}
