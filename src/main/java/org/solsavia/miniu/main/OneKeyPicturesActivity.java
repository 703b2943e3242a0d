package org.solsavia.miniu.main;

public class OneKeyPicturesActivity extends DldqActivity {
}
