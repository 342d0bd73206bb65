/*
 * Operation plugin for license applications. It loads the header and entry fields the checks need
 * and registers LicenseApplyValidator. On submit or audit it asks
 * TaxcLicenseApplyService.checkLicenseEnough about the whole batch and cancels the operation if a
 * message comes back. After an audit it updates tax licenses at the end of the operation
 * transaction, then updates tax organizations after the transaction.
 */
package kd.taxc.tctb.opplugin.taxlicense;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyService;

public class LicenseApplyOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(LicenseApplyOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // LicenseApplyValidator keys its result maps by id, so id must be loaded.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("entryentity.org");
        e.getFieldKeys().add("entryentity.group");
        e.getFieldKeys().add("entryentity.applystatus");
        e.getFieldKeys().add("entryentity.licenseid");
        e.getFieldKeys().add("entryentity.unifiedsocialcode");
        e.getFieldKeys().add("entryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new LicenseApplyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if ("submit".equalsIgnoreCase(e.getOperationKey()) || "audit".equalsIgnoreCase(e.getOperationKey())) {
            DynamicObject[] objs = e.getDataEntities();
            // One message covers the whole batch: if present, all entities are cancelled together.
            Optional<String> checkLicenseEnoughOpt = TaxcLicenseApplyService.checkLicenseEnough(objs);
            if (checkLicenseEnoughOpt.isPresent()) {
                e.setCancel(true);
                // The message goes into the operation result at Error level so the caller sees why
                // the operation was cancelled.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                errorInfo.setMessage(checkLicenseEnoughOpt.get());
                this.getOperationResult().addErrorInfo(errorInfo);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("audit".equalsIgnoreCase(e.getOperationKey())) {
            DynamicObject[] objs = e.getDataEntities();
            // Runs only for audit, at the end of the operation transaction and before
            // afterExecuteOperationTransaction.
            TaxcLicenseApplyService.syncUpdateTaxLicense(objs);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("audit".equalsIgnoreCase(e.getOperationKey())) {
            DynamicObject[] objs = e.getDataEntities();
            // Tax organization updates come after the license updates and, like them, run only for
            // audit.
            TaxcLicenseApplyService.syncUpdateTaxOrg(objs);
        }
    }
}
