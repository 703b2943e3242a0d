package org.solsavia.miniu.main;

public class UpgradeToBuyerActivity extends DldqActivity {
}
