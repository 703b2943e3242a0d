package org.solsavia.miniu.main;

public class AddNewAddressActivity extends DldqActivity {
}
