package org.solsavia.miniu.main;

public class MyReleaseActivity extends DldqActivity {
}
