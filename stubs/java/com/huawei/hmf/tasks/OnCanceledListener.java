// Stand-in for the Huawei HMS task API: a listener of a canceled task.
package com.huawei.hmf.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
