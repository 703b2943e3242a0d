package org.solsavia.miniu.main;

public class MyFansActivity extends DldqActivity {
}
