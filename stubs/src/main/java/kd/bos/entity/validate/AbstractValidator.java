/*
 * Stand-in for the host platform: a validator runs over the records of an operation and marks
 * the ones that fail.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Host only: sets what the validator runs on. */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    /** Host only: the errors added so far. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setErrorLevel(level.name());
        error.setMessage(message);
        error.setPkValue(dataEntity.getBillPkId());
        errors.add(error);
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }
}
