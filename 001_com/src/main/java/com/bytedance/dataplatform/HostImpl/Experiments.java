/*
 * Resolves five integer A/B experiment values through ExperimentManager. Each public getter
 * creates a new experiment object and reads its default value, enable flag and sticky flag. It
 * passes these to ExperimentManager.getExperimentValue along with the experiment's key, the
 * caller's isStickySet, and a ClientDataSource built by the getClientDataSource overload that
 * matches the object's type. No state is kept between calls, so the getters can be called in any
 * order.
 */
package com.bytedance.dataplatform.HostImpl;

import com.bytedance.dataplatform.ExperimentEntity;
import com.bytedance.dataplatform.ExperimentManager;
import com.bytedance.dataplatform.client.ClientDataSource;
import com.bytedance.dataplatform.client.ClientGroup;
import com.alvabex.android.common.businesslib.common.abtest.experiment.Experiment20230630;
import com.alvabex.android.common.businesslib.common.abtest.experiment.Experiment20220630;
import com.alvabex.android.common.businesslib.common.abtest.experiment.Experiment20230127;
import com.alvabex.android.common.businesslib.common.abtest.experiment.Experiment20210130;
import com.alvabex.android.common.businesslib.common.abtest.experiment.Experiment20210931;

import java.util.HashSet;
import java.util.Set;

public class Experiments {

    /**
     * The overload is chosen at compile time by the parameter type, so getAppLogWaitDid gets this
     * data source. The string array names the same five keys that the five getters in this class
     * pass. The two ClientGroups hold the control value and then the treatment value, each with
     * weight 0.5, so the weights sum to 1.0.
     */
    private static ClientDataSource getClientDataSource(Experiment20210931 exp0){
            ClientDataSource clientDataSource = new  ClientDataSource<>("com.alvabex.android.common.businesslib.common.abtest.config.WaitDidExperiment", 0.0, "HostImpl",new String[]{"key_ab_app_log_wait_did_exp","key_ab_client_new_user_combine_exp","key_ab_client_new_user_dialog_exp","key_ab_client_new_user_plugin_download_exp","key_ab_client_test_exp"},new ClientGroup<>("2516342", 0.5, exp0.getControlValue()),new ClientGroup<>("2516343", 0.5, exp0.getTreatmentValue()));
            return clientDataSource;
    }

    /**
     * Returns whatever ExperimentManager.getExperimentValue yields for
     * key_ab_app_log_wait_did_exp; isStickySet is passed through untouched alongside the
     * experiment's own isSticky() result.
     */
    public static Integer getAppLogWaitDid(boolean isStickySet) {
        Class<Integer> hostType = Integer.class;
        final Experiment20210931 data_sdk_exp_hashcode = new Experiment20210931();

        return ExperimentManager.getExperimentValue("key_ab_app_log_wait_did_exp",  hostType, data_sdk_exp_hashcode.getDefault(),  data_sdk_exp_hashcode.isEnable(),  data_sdk_exp_hashcode.isSticky(), isStickySet, getClientDataSource(data_sdk_exp_hashcode));
    }

    /**
     * Same layout as the other overloads; only the config class name, the group ids and the values
     * taken from the Experiment20230630 instance differ.
     */
    private static ClientDataSource getClientDataSource(Experiment20230630 exp0){
            ClientDataSource clientDataSource = new  ClientDataSource<>("com.alvabex.android.common.businesslib.common.abtest.config.NewDialogExp", 0.0, "HostImpl",new String[]{"key_ab_app_log_wait_did_exp","key_ab_client_new_user_combine_exp","key_ab_client_new_user_dialog_exp","key_ab_client_new_user_plugin_download_exp","key_ab_client_test_exp"},new ClientGroup<>("4918497", 0.5, exp0.getControlValue()),new ClientGroup<>("4918498", 0.5, exp0.getTreatmentValue()));
            return clientDataSource;
    }

    public static Integer getNewUserDialogExp(boolean isStickySet) {
        Class<Integer> hostType = Integer.class;
        final Experiment20230630 newlyAddExp = new Experiment20230630();

        return ExperimentManager.getExperimentValue("key_ab_client_new_user_dialog_exp",  hostType, newlyAddExp.getDefault(),  newlyAddExp.isEnable(),  newlyAddExp.isSticky(), isStickySet, getClientDataSource(newlyAddExp));
    }

    private static ClientDataSource getClientDataSource(Experiment20220630 exp0){
            ClientDataSource clientDataSource = new  ClientDataSource<>("com.alvabex.android.common.businesslib.common.abtest.config.NewUserCombineExp", 0.0, "HostImpl",new String[]{"key_ab_app_log_wait_did_exp","key_ab_client_new_user_combine_exp","key_ab_client_new_user_dialog_exp","key_ab_client_new_user_plugin_download_exp","key_ab_client_test_exp"},new ClientGroup<>("4078335", 0.5, exp0.getControlValue()),new ClientGroup<>("4078336", 0.5, exp0.getTreatmentValue()));
            return clientDataSource;
    }

    /**
     * Reads key_ab_client_new_user_combine_exp, with groups 4078335 and 4078336 from the
     * Experiment20220630 overload.
     */
    public static Integer getNewUserExp(boolean isStickySet) {
        Class<Integer> hostType = Integer.class;
        final Experiment20220630 newExp = new Experiment20220630();

        return ExperimentManager.getExperimentValue("key_ab_client_new_user_combine_exp",  hostType, newExp.getDefault(),  newExp.isEnable(),  newExp.isSticky(), isStickySet, getClientDataSource(newExp));
    }

    private static ClientDataSource getClientDataSource(Experiment20230127 exp0){
            ClientDataSource clientDataSource = new  ClientDataSource<>("com.alvabex.android.common.businesslib.common.abtest.config.NewUserPluginDownloadExp", 0.0, "HostImpl",new String[]{"key_ab_app_log_wait_did_exp","key_ab_client_new_user_combine_exp","key_ab_client_new_user_dialog_exp","key_ab_client_new_user_plugin_download_exp","key_ab_client_test_exp"},new ClientGroup<>("4754664", 0.5, exp0.getControlValue()),new ClientGroup<>("4754665", 0.5, exp0.getTreatmentValue()));
            return clientDataSource;
    }

    public static Integer getNewUserPluginDownloadExp(boolean isStickySet) {
        Class<Integer> hostType = Integer.class;
        // The local's declared type decides which getClientDataSource overload runs; changing it
        // to another experiment class would pair this key with that class's groups.
        final Experiment20230127 exp = new Experiment20230127();

        return ExperimentManager.getExperimentValue("key_ab_client_new_user_plugin_download_exp",  hostType, exp.getDefault(),  exp.isEnable(),  exp.isSticky(), isStickySet, getClientDataSource(exp));
    }

    /**
     * Unlike the other overloads, the weights here are uneven: 0.99 for the control group and 0.01
     * for treatment. They still sum to 1.0, so of every 100 units of weight, 99 go to control.
     */
    private static ClientDataSource getClientDataSource(Experiment20210130 exp0){
            ClientDataSource clientDataSource = new  ClientDataSource<>("com.alvabex.android.common.businesslib.common.abtest.config.TestExperiment", 0.0, "HostImpl",new String[]{"key_ab_app_log_wait_did_exp","key_ab_client_new_user_combine_exp","key_ab_client_new_user_dialog_exp","key_ab_client_new_user_plugin_download_exp","key_ab_client_test_exp"},new ClientGroup<>("2444943", 0.99, exp0.getControlValue()),new ClientGroup<>("2444944", 0.01, exp0.getTreatmentValue()));
            return clientDataSource;
    }

    /**
     * A new Experiment20210130 is created on each call, so its default, enable and sticky values
     * are read fresh every time.
     */
    public static Integer getTestExpType(boolean isStickySet) {
        Class<Integer> hostType = Integer.class;
        final Experiment20210130 testExp123421 = new Experiment20210130();

        return ExperimentManager.getExperimentValue("key_ab_client_test_exp",  hostType, testExp123421.getDefault(),  testExp123421.isEnable(),  testExp123421.isSticky(), isStickySet, getClientDataSource(testExp123421));
    }

    public static Set<ExperimentEntity> getAllExperiments(){
        final Set<ExperimentEntity> allExp  = new HashSet<>();
        
         return allExp;
     }
}
