/*
 * Registers two save validators for provision items. The first, for each row, requires its tax
 * system to be among the ids TaxValidGetUtils.getValidTaxationsys returns, and then a tax type
 * that is among the valid ones for that system. The second runs only for override-style imports
 * and blocks rows whose number matches a stored itp_proviston_item marked as system preset.
 */
package kd.taxc.tctb.opplugin.baseinfo.item;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.util.TaxValidGetUtils;

/**
 * 预提项目信息管理保存校验
 *
 */
public class ProvistonItemOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject currobj = dataEntity.getDataEntity();
					DynamicObject taxsystem = currobj.getDynamicObject("taxsystem");
					DynamicObject taxtype = currobj.getDynamicObject("taxtype");
					String number = currobj.getString("number");
					Object pkValue = currobj.getPkValue();
					// The valid tax-system id list is fetched again for each row.
					List<Long> validTaxationsys = TaxValidGetUtils.getValidTaxationsys();
					if (!validTaxationsys.contains(taxsystem.getLong("id"))) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的税收制度:%s", "ProvistonItemOp_3", "taxc-tctb-opplugin", new Object[0]),taxsystem.get("name")));
					}else {
						// The tax-type list depends on the row's tax system, so it is only fetched
						// once that system has passed the first test.
						List<Long> validTaxType = TaxValidGetUtils.getValidTaxType(taxsystem.getLong("id"));
						if(taxtype == null){
							this.addErrorMessage(dataEntity, ResManager.loadKDString("税种不能为空。", "ProvistonItemOp_4", "taxc-tctb-opplugin", new Object[0]));
						}else{
							if(!validTaxType.contains(taxtype.getLong("id"))){
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税收制度“%1$s”下不存在可用的税种“%2$s”。", "ProvistonItemOp_1", "taxc-tctb-opplugin", new Object[0]),
										taxsystem.get("name"), taxtype.getString("name")));
							}
						}
					}
				}

			}
		});

		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				Map<String, String> vas = getOption().getVariables();
				// Applies only when the importtype option variable is override or overridenew;
				// other saves skip this check entirely.
				if( vas.containsKey("importtype")&&("override".equals(vas.get("importtype"))||"overridenew".equals(vas.get("importtype"))) ){
					for (ExtendedDataEntity dataEntity : this.dataEntities) {
						DynamicObject currobj = dataEntity.getDataEntity();
						String number = currobj.getString("number");
						// Looks up a stored item by the same number, loading just the systemset
						// field.
						DynamicObject dyn = BusinessDataServiceHelper.loadSingle("itp_proviston_item", "systemset",new QFilter[]{new QFilter("number", "=", number)});
						// A match whose systemset equals "1", ignoring case, is a preset and
						// cannot be overwritten by the import.
						if(dyn!=null&& "1".equalsIgnoreCase(dyn.getString("systemset"))){
							this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预设的数据不允许修改。", "ProvistonItemOp_2", "taxc-tctb-opplugin", new Object[0]));
						}
					}
				}
			}
		});
	}
}
