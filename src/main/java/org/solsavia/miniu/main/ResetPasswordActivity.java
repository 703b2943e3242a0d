package org.solsavia.miniu.main;

public class ResetPasswordActivity extends DldqActivity {
}
