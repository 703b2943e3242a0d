package org.solsavia.miniu.main;

public class UpgradeToVBuyeMainActivity extends DldqActivity {
}
