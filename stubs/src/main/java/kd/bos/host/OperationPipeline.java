/*
 * Stand-in for the host platform: runs an operation on records of an entity through the
 * plug-ins and validators bound to it, as the platform does when a user runs it.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationPipeline {

    public static OperationResult execute(String entity, String operation, List<String> boundClasses,
                                          Map<String, String> variables, DynamicObject[] records) throws ReflectiveOperationException {
        Arrays.stream(records).forEach(Store::assignId);
        OperateOption option = new OperateOption();
        option.getVariables().putAll(variables);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : boundClasses) {
            Object bound = Class.forName(className).getDeclaredConstructor().newInstance();
            if (bound instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) bound).initialize(new MainEntityType(entity), option, result);
                plugins.add((AbstractOperationServicePlugIn) bound);
            } else {
                validators.add((AbstractValidator) bound);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(validatorArgs));

        ExtendedDataEntity[] dataEntities = Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.initialize(entity, operation, option, dataEntities);
            validator.validate();
            validator.getErrors().forEach(result::addErrorInfo);
            validator.getFalseDataEntities().forEach(e -> failed.add(e.getDataEntity()));
        }
        DynamicObject[] remaining = Arrays.stream(records).filter(r -> !failed.contains(r)).toArray(DynamicObject[]::new);
        boolean cancelled = false;
        if (remaining.length > 0) {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operation, remaining);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(beforeArgs));
            cancelled = beforeArgs.isCancel();
            if (!cancelled) {
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operation, remaining)));
                plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, remaining)));
            }
        }
        result.setSuccess(failed.isEmpty() && !cancelled);
        return result;
    }

    /** The level, record and message of an error, the record named by its billno, number or id. */
    public static String describe(OperateErrorInfo error, DynamicObject[] records) {
        String name = error.getPkValue() == null ? "" : String.valueOf(error.getPkValue());
        for (DynamicObject record : records) {
            if (String.valueOf(record.getPkValue()).equals(name)) {
                String billno = record.getString("billno");
                name = billno != null ? billno : record.getString("number") != null ? record.getString("number") : name;
            }
        }
        return error.getErrorLevel() + " [" + name + "] " + error.getMessage();
    }
}
