package org.solsavia.miniu.main;

public class VertifyCodeActivity extends DldqActivity {
}
