/*
 * Registers a save validator for deduction rate records that checks each record against the
 * database and against its own entry rows. First it queries tctb_deduction_rate for another record
 * with the same org and an id other than the current bill's, and raises a non-fatal error if one
 * is found. It then walks the entryentity rows in order and checks each row's start and end dates
 * with DateUtils. It also rejects rows whose end date is before their start date, and rows whose
 * period overlaps an earlier row. The first fatal date error stops checking of the remaining rows
 * of that record only.
 */
package kd.taxc.tctb.opplugin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DateUtils;

public class DeductionRatePluginSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    //当前单据主键，查重时排除自身
                    Object billPkId = dataEntity.getBillPkId();
                    //判断有没有同税组织&&不同id
                    DynamicObject org = obj.getDynamicObject("org");
                    // A record without an org would fail here, so the org field is required before
                    // this check can run.
                    long orgid = org.getLong("id");
                    QFilter orgFilter = new QFilter("org", "=",orgid);
                    // Excluding the bill's own primary key lets an existing record be saved again
                    // without matching itself.
                    QFilter idFilter = new QFilter("id", "!=", billPkId);
                    boolean exists = QueryServiceHelper.exists("tctb_deduction_rate", new QFilter[]{orgFilter,idFilter});
                    // addErrorMessage is not fatal, so the entry date checks below still run and
                    // can add more messages for the same record.
                    if(exists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在相同编码的税务组织，请修改。", "DeductionRatePluginSaveOp_0", "taxc-tctb-opplugin", new Object[0]));
                    }
                    DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                    // With no entry collection there is nothing to check, so the loop moves on to
                    // the next record.
                    if(null==entryentity){
                        continue;
                    }
                    // Accumulates "start end" strings of the rows checked so far, so each new row
                    // is tested together with all the earlier complete rows.
                    List<String> dateList=new ArrayList<>();
                    for (DynamicObject dynamicObject : entryentity) {
                        Date startdate = dynamicObject.getDate("datestart");
                        if (null != startdate) {
                            LocalDate startLocalDate = DateUtils.date2LocalDate(startdate);
                            // The "start" mode of isFirstOrLastDay decides which dates are
                            // accepted; the message below says only the first of a month is
                            // allowed.
                            if (!DateUtils.isFirstOrLastDay("start", startLocalDate)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起只能选择月初1号。", "DeductionRatePluginSaveOp_1", "taxc-tctb-opplugin", new Object[0]));
                                break;
                            }
                        }
                        Date enddate = dynamicObject.getDate("dateend");
                        if (null != enddate) {
                            LocalDate endLocalDate = DateUtils.date2LocalDate(enddate);
                            if (!DateUtils.isFirstOrLastDay("end", endLocalDate)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止只能选择月末最后1天。", "DeductionRatePluginSaveOp_2", "taxc-tctb-opplugin", new Object[0]));
                                break;
                            }
                        }
                        // A row missing either date gets no order or overlap check and is never
                        // added to dateList.
                        if (null == startdate || null == enddate) {
                            continue;
                        }
                        //判断止于起小
                        if (enddate.before(startdate)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能小于有效期起。", "DeductionRatePluginSaveOp_3", "taxc-tctb-opplugin", new Object[0]));
                            break;
                        }
                        //判断有效期重叠
                        dateList.add(DateUtils.format(startdate).concat(" ").concat(DateUtils.format(enddate)));
                        // The whole list is passed again after each add, so an overlap is reported
                        // at the first row that creates it.
                        boolean overlapping = DateUtils.overlapping(dateList);
                        if(overlapping) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("研发加计扣除率维护有效期存在重叠，请重新选择。", "DeductionRatePluginSaveOp_4", "taxc-tctb-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
        });

    }
}
