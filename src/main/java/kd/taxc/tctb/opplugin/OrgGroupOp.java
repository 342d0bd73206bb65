/*
 * Blocks deletion of an organisation group scheme that is still in use. The check runs only for
 * the "delete" operation and is skipped when the bill entity type is tctb_xorg_group. For each
 * group being deleted, the validator re-reads its status and tax type from the database. It then
 * collects the ids of member orgs whose declaration value qualifies. If any tcvat_nsrxx record
 * belongs to one of those orgs and has a type starting with the group's tax type, the deletion
 * gets a fatal error.
 */
package kd.taxc.tctb.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class OrgGroupOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // OrgGroupOp.this reaches the plugin's isChangeBill from inside the anonymous
                // validator, which has its own fields.
                if("delete".equalsIgnoreCase(operateKey)&&!OrgGroupOp.this.isChangeBill()){
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject groupObject = dataEntity.getDataEntity();
                        Object pkObject = groupObject.get("id");
                        QFilter idFilter = new QFilter("id","=",pkObject);
                        String fields="id,status,taxtype";
                        // The group is read back from storage by id, so the status and taxtype
                        // checks use saved values rather than the incoming data entity.
                        groupObject = QueryServiceHelper.queryOne(this.getEntityKey(), fields, new QFilter[]{idFilter});
                        // Only a group whose stored status is anything other than "1" goes on to
                        // the usage check.
                        if(!"1".equals(groupObject.getString("status"))){
                            String selectFields="orgrow.orgid as orgid";
                            String taxtype = groupObject.getString("taxtype");
                            QFilter declarationFilter= new QFilter("orgrow.declaration", "=", "2");
                            // For qysds the filter becomes declaration 2 or 3 or 1; for any other
                            // tax type only declaration 2 counts.
                            if("qysds".equals(taxtype)){
                                QFilter qysdsDeclarationFilter = new QFilter("orgrow.declaration", "=", "3");
                                qysdsDeclarationFilter = qysdsDeclarationFilter.or(new QFilter("orgrow.declaration", "=", "1"));
                                declarationFilter = declarationFilter.or(qysdsDeclarationFilter);
                            }
                            DynamicObjectCollection  resultCollection = QueryServiceHelper.query(this.getEntityKey(), selectFields, new QFilter[]{idFilter,declarationFilter});
                            List<Object> pkList = new ArrayList<>(1);
                            for(DynamicObject object:resultCollection){
                                pkList.add(object.get("orgid"));
                            }
                            QFilter effectfilter = new QFilter("org", "in",
                                    pkList.stream().map(s -> Long.parseLong(String.valueOf(s))).collect(Collectors.toList()));
                            // 申报主体

                            QFilter typeFilter = new QFilter("type", "like", taxtype + "%");
                            // The type like filter is a prefix match; for example taxtype "qysds"
                            // becomes "qysds%", which matches any type that begins with qysds.
                            DynamicObjectCollection collect = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{effectfilter, typeFilter});
                            if(CollectionUtils.isNotEmpty(collect)){
                                addFatalErrorMessage(dataEntity,ResManager.loadKDString("方案已被使用，不能删除。","OrgGroupOp_0", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isChangeBill() {
        // Without a bill entity type the operation is not treated as the change bill, so the
        // delete check still applies.
        if(null==this.billEntityType){
            return false;
        }
        String name = this.billEntityType.getName();
        return "tctb_xorg_group".equalsIgnoreCase(name);

    }


}
