package org.solsavia.miniu.main;

public class PushCommentLikActivity extends DldqActivity {
}
