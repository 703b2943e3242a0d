package org.solsavia.miniu.main;

public class MyWishesActivity extends DldqActivity {
}
