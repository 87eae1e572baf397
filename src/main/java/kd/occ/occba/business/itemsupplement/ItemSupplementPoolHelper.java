/*
 * Entry points for changing item supplement pool quantities. Each method forwards the whole
 * parameter list to ItemSupplementProvider, tagged with its own ItemSupUpdateTypeEnum constant.
 * Reimbursement alone goes through the provider's reimbursement method; every other method shares
 * updateItemSupplementList. No method here checks or copies the list before passing it on.
 */
package kd.occ.occba.business.itemsupplement;

import java.util.List;

import kd.occ.ocbase.common.entity.itemsup.ItemSuppParam;
import kd.occ.occba.common.enums.ItemSupUpdateTypeEnum;

/**
 * 商品补充池服务
 */
public class ItemSupplementPoolHelper {
    /**
     * 结算报销：补充数量增加，缺少的补充池行会新建
     */
    public static void reimbursement(List<ItemSuppParam> itemSuppParamList) {
        ItemSupplementProvider.reimbursement(itemSuppParamList, ItemSupUpdateTypeEnum.reimbursement);
    }

    /**
     * 余额调整：补充数量增加
     */
    public static void balanceAdjust(List<ItemSuppParam> itemSuppParamList) {
        ItemSupplementProvider.updateItemSupplementList(itemSuppParamList, ItemSupUpdateTypeEnum.balanceadjust);
    }

    /**
     * 订单扣减释放：补充数量增加
     */
    public static void orderReduceRelease(List<ItemSuppParam> itemSuppParamList) {
        ItemSupplementProvider.updateItemSupplementList(itemSuppParamList, ItemSupUpdateTypeEnum.orderreducerelease);
    }

    /**
     * 订单扣减：占用数量与补充数量减少
     */
    public static void orderReduce(List<ItemSuppParam> itemSuppParamList) {
        // Reduce and reduce-release pass different update types over the same list shape, so
        // undoing a reduction goes through orderReduceRelease, not orderReduce.
        ItemSupplementProvider.updateItemSupplementList(itemSuppParamList, ItemSupUpdateTypeEnum.orderreduce);
    }

    /**
     * 订单占用：占用数量增加
     */
    public static void updateOccupyQty(List<ItemSuppParam> itemSuppParamList) {
        ItemSupplementProvider.updateItemSupplementList(itemSuppParamList, ItemSupUpdateTypeEnum.orderoccupy);
    }

    /**
     * 订单释放：占用数量减少
     */
    public static void releaseOccypyQty(List<ItemSuppParam> itemSuppParamList) {
        ItemSupplementProvider.updateItemSupplementList(itemSuppParamList, ItemSupUpdateTypeEnum.orderrelease);
    }
}
