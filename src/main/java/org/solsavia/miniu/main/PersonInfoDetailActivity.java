package org.solsavia.miniu.main;

public class PersonInfoDetailActivity extends DldqActivity {
}
