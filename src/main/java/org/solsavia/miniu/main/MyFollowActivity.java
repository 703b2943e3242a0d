package org.solsavia.miniu.main;

public class MyFollowActivity extends DldqActivity {
}
