package org.solsavia.miniu.main;

public class LeaveMsgActivity extends DldqActivity {
}
