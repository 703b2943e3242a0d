package org.solsavia.miniu.main;

import org.solsavia.miniu.R;

/**
 * 认证为V买手: a buyer's application for the V certification.
 */
public class UpgradeToVBuyeMainActivity extends UpgradeToBuyerActivity {

	@Override
	protected int getTitleRes() {
		return R.string.user_info_certification_buyer_str;
	}

	@Override
	protected int getRoleType() {
		return 3;
	}
}
