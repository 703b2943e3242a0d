package org.solsavia.miniu.main;

public class ChooseCountryActivity extends DldqActivity {
}
