package org.solsavia.miniu.main;

public class FriendActivity extends DldqActivity {
}
