/*
 * Runs each rebate account balance operation while holding one lock and reports the outcome as a
 * ServiceResult instead of throwing. Each of the six public entry points creates a lock on the
 * same key, calls tryLock with WITH_TIME, and on success hands the records to one
 * RebateAccountHelper method with a fixed update type and, where the helper takes one, a
 * calculation type. A failed lock attempt and any exception from the helper both end in a code-500
 * result carrying the exception message. The lock is released in finally on every path where it
 * was created. The private builders give the two result shapes, and createDLock gives the lock.
 */
package kd.occ.occba.business.rebate;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.occba.common.enums.CalculationTypeEnum;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

/**
 * 云预算费用分布式池Helper
 */
public class RebateAccountPoolHelper {
    /**
     * Timeout argument passed to every tryLock call in this class, so changing it affects all six
     * entry points at once.
     */
    private static final long WITH_TIME = 180000;
    private static Log logger = LogFactory.getLog(RebateAccountPoolHelper.class);
    /**
     * Every lock in this class is created on this one key, so the six operations contend for the
     * same lock rather than one lock per operation or per account.
     */
    private static String DLOCK_KEY = "kd.occ.occba.business.rebate.RebateAccountPoolHelper";

    /**
     *
     * 调用订单使用接口
     * @param accountRecords 使用单
     * @return ServiceResult
     */
    public static ServiceResult useBalance(List<AccountRecord> accountRecords) {
        // Starts as null so that the finally block can skip unlock when createDLock itself throws.
        DLock dLock = null;
        try {
            dLock = createDLock();
            // A false result is turned into a KDBizException so that it reaches the catch below
            // and is reported through the same error result as a failure in the helper.
            if (dLock.tryLock(WITH_TIME)) {
                // Order usage is recorded as update type APPLY against the USEAMOUNT calculation
                // type.
                RebateAccountHelper.balanceOccupyOrRelease(accountRecords, RecordUpdateTypeEnum.APPLY,
                    CalculationTypeEnum.USEAMOUNT);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            // Every exception is logged and converted here, so no exception leaves this method;
            // the %1$s placeholder in the localized text receives e.getMessage().
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用订单使用接口失败，原因是：%1$s", "RebateAccountPoolHelper_14"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            // Runs before either return completes, so the lock is released after both successful
            // and failed processing.
            if (dLock != null) {
                dLock.unlock();
            }
        }
        // Reached only when the helper call returned without throwing.
        return buildSuccessfulResult(ResManager.loadKDString("调用订单使用接口成功。","RebateAccountPoolHelper_2","occ-occba-business",new Object[0]));
    }

    /**
     *
     * 调用单据释放接口
     * @param accountRecords
     * @return ServiceResult
     */
    public static ServiceResult useBalanceRelease(List<AccountRecord> accountRecords) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (dLock.tryLock(WITH_TIME)) {
                // Same USEAMOUNT calculation type as useBalance, but with update type DJSF, so the
                // helper is told this is a document release rather than a usage.
                RebateAccountHelper.balanceOccupyOrRelease(accountRecords, RecordUpdateTypeEnum.DJSF,
                    CalculationTypeEnum.USEAMOUNT);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用单据释放接口失败，原因是：%1$s", "RebateAccountPoolHelper_15"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
        return buildSuccessfulResult(ResManager.loadKDString("调用单据释放接口成功。","RebateAccountPoolHelper_4","occ-occba-business",new Object[0]));
    }

    /**
     *
     * 余额调整接口
     * @param accountRecords
     * @return ServiceResult
     */
    public static ServiceResult balanceAdjustment(List<AccountRecord> accountRecords) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (dLock.tryLock(WITH_TIME)) {
                // Adjustment goes through a separate helper method that takes only the update type
                // YETZ, with no calculation type.
                RebateAccountHelper.balanceAdjustment(accountRecords, RecordUpdateTypeEnum.YETZ);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用余额调整接口失败，原因是：%1$s", "RebateAccountPoolHelper_16"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
        return buildSuccessfulResult(ResManager.loadKDString("调用余额调整接口成功。","RebateAccountPoolHelper_6","occ-occba-business",new Object[0]));
    }

    /**
     *
     * 余额冻结接口
     * @param accountRecords
     * @return ServiceResult
     */
    public static ServiceResult balanceOccupy(List<AccountRecord> accountRecords) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (dLock.tryLock(WITH_TIME)) {
                // Freezing uses update type YEDJ against OCCUPYAMOUNT, the calculation type that
                // releaseOccupy also uses.
                RebateAccountHelper.balanceOccupyOrRelease(accountRecords, RecordUpdateTypeEnum.YEDJ,
                    CalculationTypeEnum.OCCUPYAMOUNT);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用余额冻结接口失败，原因是：%1$s", "RebateAccountPoolHelper_17"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
        return buildSuccessfulResult(ResManager.loadKDString("调用余额冻结接口成功。","RebateAccountPoolHelper_8","occ-occba-business",new Object[0]));
    }

    /**
     *
     * 余额释放接口
     * @param accountRecords
     * @return ServiceResult
     */
    public static ServiceResult releaseOccupy(List<AccountRecord> accountRecords) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (dLock.tryLock(WITH_TIME)) {
                // Release of a freeze pairs with balanceOccupy: same OCCUPYAMOUNT calculation
                // type, but update type YESF.
                RebateAccountHelper.balanceOccupyOrRelease(accountRecords, RecordUpdateTypeEnum.YESF,
                    CalculationTypeEnum.OCCUPYAMOUNT);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用余额释放接口失败，原因是：%1$s", "RebateAccountPoolHelper_18"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
        return buildSuccessfulResult(ResManager.loadKDString("调用余额释放接口成功。","RebateAccountPoolHelper_10","occ-occba-business",new Object[0]));
    }

    /**
     *
     * 结算支付接口
     * @param accountRecords
     * @return ServiceResult
     */
    public static ServiceResult settlementPayment(List<AccountRecord> accountRecords) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (dLock.tryLock(WITH_TIME)) {
                // Settlement is the one operation that passes no update or calculation type to the
                // helper.
                RebateAccountHelper.settlementPayment(accountRecords);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败", "RebateAccountPoolHelper_0",
                    "occ-occba-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            return buildErrorResult(String.format(ResManager.loadKDString("调用结算支付接口失败，原因是：%1$s", "RebateAccountPoolHelper_19"
                    ,"occ-occba-business",new Object[0]),e.getMessage()));
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
        return buildSuccessfulResult(ResManager.loadKDString("调用结算支付接口成功。","RebateAccountPoolHelper_12","occ-occba-business",new Object[0]));
    }

    /**
     * 构建成功的处理结果
     * @param data 返回数据
     */
    private static ServiceResult buildSuccessfulResult(String data) {
        // Success results carry the localized message in data, not in errorMsg.
        ServiceResult serviceResult = new ServiceResult();
        serviceResult.setCode(200);
        serviceResult.setSuccess(true);
        serviceResult.setData(data);
        return serviceResult;
    }

    /**
     * 构建失败的处理结果
     * @param errorMessage 错误消息
     */
    private static ServiceResult buildErrorResult(String errorMessage) {
        // Failure results set errorMsg and leave data unset, the reverse of buildSuccessfulResult.
        ServiceResult serviceResult = new ServiceResult();
        serviceResult.setCode(500);
        serviceResult.setSuccess(false);
        serviceResult.setErrorMsg(errorMessage);
        return serviceResult;
    }

    /**
     * 创建分布式锁
     */
    private static DLock createDLock() {
        // A new DLock object is created for every call, but all of them share DLOCK_KEY; the
        // second argument is only a localized description.
        return DLock.create(DLOCK_KEY,
            ResManager.loadKDString("全渠道云预算费用分布式锁", "RebateAccountPoolHelper_13", "occ-occba-business", new Object[0]));
    }


}
