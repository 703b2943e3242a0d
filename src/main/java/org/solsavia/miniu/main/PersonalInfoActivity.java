package org.solsavia.miniu.main;

public class PersonalInfoActivity extends DldqActivity {
}
