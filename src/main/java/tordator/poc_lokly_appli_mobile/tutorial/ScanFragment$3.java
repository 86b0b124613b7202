package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import tordator.poc_lokly_appli_mobile.act_2_Nav_Lokly;

final class ScanFragment$3 implements View.OnClickListener {
final ScanFragment fragment;

ScanFragment$3(ScanFragment fragment) {
    this.fragment = fragment;
}

    @Override
    public void onClick(View v) {
        Intent nActivity = new Intent(fragment.d(), act_2_Nav_Lokly.class);
        // Takes the first device in the manager's list; an empty list throws
        // IndexOutOfBoundsException. Opens the container configuration directly.
        nActivity.putExtra("mDevice", (Parcelable) fragment.bleManager.getDevices().get(0));
        nActivity.putExtra("showContainerConfig", true);
        fragment.a(nActivity);
    }
}
