// Stand-in for the Huawei HMS task API: a listener of a failed task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
