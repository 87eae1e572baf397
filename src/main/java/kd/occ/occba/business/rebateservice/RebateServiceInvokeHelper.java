package kd.occ.occba.business.rebateservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;

/**
 * 资金池服务调用入口
 */
public class RebateServiceInvokeHelper {
    /**
     * 校验、加锁、计算、解锁，每张单据返回一个结果；单据失败不抛异常
     *
     * @param paramList 账户更新记录
     * @return 处理结果
     */
    public static List<ServiceResult> getRebateServiceResultList(List<AccountRecord> paramList) {
        List<ServiceResult> serviceResultList = new ArrayList<>();
        List<AccountRecord> calculateList = RebateCalculateHelper.getCalculateAccountParams(paramList,
                serviceResultList, false);
        // The locks are taken before the balances are read, so the whole update runs under them.
        List<DLock> lockList = RebateServiceHelper.batchCreateDLockList(calculateList);
        try {
            serviceResultList.addAll(RebateServiceHelper.getCalculateResults(calculateList, false));
        } finally {
            RebateServiceHelper.batchReleaseDLockList(lockList);
        }
        return serviceResultList;
    }
}
