/*
 * Checks tax supplier configurations on save; for any other operation, validate adds no errors.
 * For each record it first checks the referenced supplier: the supplier must be set, enabled and
 * audited, and no other record in the batch or in storage may already configure it. Only then does
 * it check that no two treaty rows of the record share a dimension key with overlapping dates. The
 * stored configurations are queried once for the whole batch, and each record gets at most one
 * fatal error.
 */
package kd.taxc.tctb.opplugin.supplier;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.supplier.TaxSupplierBusiness;

/**
 * 供应商配置 校验器
 */
public class TaxSupplierValidator extends AbstractValidator {

    @Override
    public void validate() {
        //获取操作编码
        String operationKey = this.getOperateKey();
        if (OperateCodeEnum.SAVE.getOperateCode().equalsIgnoreCase(operationKey)) {
            doSaveValidators();
        }
    }

    /**
     * 保存操作校验
     */
    protected void doSaveValidators() {
        List<DynamicObject> objs = Arrays.stream(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
        // Records with no supplier are left out of the query; checkSupplierVolid reports them
        // instead.
        List<Long> supplierIds = objs.stream().filter(v -> v.getDynamicObject("supplier") != null).map(v -> v.getDynamicObject("supplier").getLong("id")).collect(Collectors.toList());
        DynamicObject[] objects = TaxSupplierBusiness.queryTaxSupplierBySupplierIds(supplierIds);
        List<DynamicObject> dbObjs = Arrays.stream(objects).collect(Collectors.toList());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            //校验供应商是否有效
            if (!checkSupplierVolid(currentObj, dataEntity, dbObjs)) {
                continue;
            }
            //校验协议条款的适用性是否重复
            if (!checkGroupFieldUnique(currentObj, dataEntity)) {
                //如果有重复则跳过当前继续校验其他行
            }
        }
    }

    // 校验供应商是否有效
    protected boolean checkSupplierVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, List<DynamicObject> dbObjs) {
        DynamicObject supplier = currentObj.getDynamicObject("supplier");
        if (supplier == null) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“供应商”。", "TaxSupplierValidator_4", "taxc-tctb-opplugin", new Object[0]));
            return false;
        }
        //校验 供应商是否被禁用
        if (!"1".equals(supplier.getString("enable"))) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已被禁用，无法保存，若想重新启用，请前往系统服务云基础资料中设置", "TaxSupplierValidator_0", "taxc-tctb-opplugin", new Object[0])
                    , supplier.get("name")));
            return false;
        }
        //校验 供应商是否审核
        if (!"C".equals(supplier.getString("status"))) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("供应商“%s”未审核，单据无法保存。请前往“基础服务云>基础数据>主数据>供应商”完成该供应商的信息审核。", "TaxSupplierValidator_1", "taxc-tctb-opplugin", new Object[0])
                    , supplier.get("name")));
            return false;
        }
        //校验 本次数据及数据库里是否重复
        List<DynamicObject> objs = Arrays.stream(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());

        // Batch records are checked as well as stored ones, so two batch records with different
        // ids and the same supplier both fail. hasSupplierDuplicate skips a stored record with the
        // same id as the current one, so re-saving a record does not count as a duplicate of
        // itself.
        if (hasSupplierDuplicate(currentObj, objs) || hasSupplierDuplicate(currentObj, dbObjs)) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，已存在%s的基础资料信息，请勿重复维护。", "TaxSupplierValidator_2", "taxc-tctb-opplugin", new Object[0])
                    , supplier.get("name")));
            return false;
        }

        return true;
    }

    // 供应商信息是否重复
    protected boolean hasSupplierDuplicate(DynamicObject currentObj, List<DynamicObject> objs) {
        // A match is another record, with a different id, that points at the same supplier id. For
        // example, current id 5 with supplier 100 against stored id 7 with supplier 100 returns
        // true, while a stored record with id 5 is ignored.
        DynamicObject obj = null;
        int size = objs.size();
        for (int i = 0; i < size; i++) {
            obj = objs.get(i);
            if (currentObj.getLong("id") != obj.getLong("id")
                    && currentObj.getDynamicObject("supplier") != null && obj.getDynamicObject("supplier") != null
                    && currentObj.getDynamicObject("supplier").getLong("id") == obj.getDynamicObject("supplier").getLong("id")) {
                return true;
            }
        }

        return false;
    }

    // 校验协议条款是否重复
    protected boolean checkGroupFieldUnique(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection supplierTreaty = currentObj.getDynamicObjectCollection("entry_treaty");

        // Each unordered pair of treaty rows is tested once; with three rows the pairs are (0,1),
        // (0,2) and (1,2). With fewer than two rows the loop does not run and the record passes.
        int size = supplierTreaty.size();
        // 两两比较协议条款
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                // 判断两条协议条款的维度集合值是否相同
                boolean hasSameDims = hasSameDims(supplierTreaty.get(i), supplierTreaty.get(j));
                //相同维度组合，则比较日期，日期有重复，则报错
                boolean hasDateDuplicate = hasSameDims && hasDateDuplicate(supplierTreaty.get(i), supplierTreaty.get(j));
                if (hasSameDims && hasDateDuplicate) {
                    // The message names the treaty and clause of the earlier row i, read from the
                    // "value" field of its treatyname and treatyagreement objects. The first
                    // conflicting pair ends the check.
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("该有效期内，已存在适用的税收协议。协议名称：%1$s，协议条款：%2$s", "TaxSupplierValidator_3", "taxc-tctb-opplugin", new Object[0])
                            , supplierTreaty.get(i).getDynamicObject("treatyname").get("value"), supplierTreaty.get(i).getDynamicObject("treatyagreement").get("value")));
                    return false;
                }
            }
        }

        return true;
    }

    // 两个条款是否有相同维度
    protected boolean hasSameDims(DynamicObject treaty, DynamicObject nextTreaty) {
        // Two rows have the same dimensions when TaxSupplierBusiness.getEntryDimKey returns equal
        // strings for them.
        String treatyKey = TaxSupplierBusiness.getEntryDimKey(treaty);
        String nextTreatyKey = TaxSupplierBusiness.getEntryDimKey(nextTreaty);

        return treatyKey.equals(nextTreatyKey);
    }

    /**
     * Overlap is decided by DateUtils.getIntersectionDate on the two start/end ranges. A null or
     * empty result means the ranges do not intersect; anything else counts as a duplicate.
     */
    protected boolean hasDateDuplicate(DynamicObject treaty, DynamicObject nextTreaty) {
        Date beginTime = treaty.getDate("startdate");
        Date endTime = treaty.getDate("enddate");
        Date startDate = nextTreaty.getDate("startdate");
        Date endDate = nextTreaty.getDate("enddate");
        Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);

        if (date != null && date.length > 0) {
            return true;
        }

        return false;
    }
}
