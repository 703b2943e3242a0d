package org.solsavia.miniu.main;

public class ImagePagerActivity extends DldqActivity {
}
