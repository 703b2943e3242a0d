package org.solsavia.miniu.main;

public class AgreementActivity extends DldqActivity {
}
