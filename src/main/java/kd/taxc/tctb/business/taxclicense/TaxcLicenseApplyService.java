/*
 * Validates and applies license applications (tctb_license_apply). Three checks report problems as
 * messages: orgs already on another unaudited application, entry codes differing from the tax
 * organization's unified social credit code, and per-group requests beyond the free license count.
 * The two sync methods then write the outcome for each entry row. They upsert org license records
 * and set each tax organization's license status, both from the apply-or-release value of
 * enableValue.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * 许可申请单（tctb_license_apply）业务
 */
public class TaxcLicenseApplyService {

    /** 申请状态：申请 */
    private static final String APPLY = "1";

    /**
     * 组织已在其他未审核的申请单中
     */
    public static Map<Long, Optional<String>> checkOnTheWay(List<DynamicObject> applications) {
        // Keyed by application id. An empty Optional means that application has no conflict.
        Map<Long, Optional<String>> result = new HashMap<>();
        // Runs one query per application, so cost grows with the number of applications.
        for (DynamicObject application : applications) {
            List<Long> orgIds = application.getDynamicObjectCollection("entryentity").stream()
                    .map(v -> v.getLong("org.id")).collect(Collectors.toList());
            // Billstatus "C" is the audited state, so any other status counts as still open.
            // Excluding the application's own id stops it from matching itself.
            QFilter[] filters = new QFilter[]{new QFilter("entryentity.org", "in", orgIds),
                    new QFilter("billstatus", "!=", "C"), new QFilter("id", "!=", application.getLong("id"))};
            // Only one row is read, so only one clashing org and bill are named even if several
            // conflict.
            DynamicObject onTheWay = QueryServiceHelper.queryOne("tctb_license_apply", "billno,entryentity.org.name as orgname", filters);
            result.put(application.getLong("id"), Optional.ofNullable(onTheWay).map(v -> String.format(ResManager.loadKDString(
                    "组织“%1$s”已在未审核的申请单“%2$s”中。", "TaxcLicenseApplyService_0", "taxc-tctb-business", new Object[0]),
                    v.getString("orgname"), v.getString("billno"))));
        }
        return result;
    }

    /**
     * 分录的识别信息与税务组织的统一社会信用代码不一致
     */
    public static Map<Long, Optional<String>> checkUnifiedsocialcode(List<DynamicObject> applications) {
        // Org ids from all rows of all applications are gathered first, so a single load serves
        // every check.
        List<Long> orgIds = applications.stream().flatMap(v -> v.getDynamicObjectCollection("entryentity").stream())
                .map(v -> v.getLong("org.id")).collect(Collectors.toList());
        Map<Long, String> codes = new HashMap<>();
        // Only enabled organizations are loaded. A row for a disabled org finds no code and is
        // reported as a mismatch, unless the row's own code is also null.
        TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds).getData().forEach(v -> codes.put(v.getLong("id"), v.getString("unifiedsocialcode")));
        Map<Long, Optional<String>> result = new HashMap<>();
        for (DynamicObject application : applications) {
            // Only the first mismatching row of each application is reported, using its seq as the
            // row number.
            Optional<String> message = application.getDynamicObjectCollection("entryentity").stream()
                    .filter(v -> !Objects.equals(v.getString("unifiedsocialcode"), codes.get(v.getLong("org.id"))))
                    .findFirst().map(v -> String.format(ResManager.loadKDString(
                            "第%1$s行：识别信息与组织“%2$s”的统一社会信用代码不一致。", "TaxcLicenseApplyService_1", "taxc-tctb-business", new Object[0]),
                            v.getInt("seq"), v.getString("org.name")));
            result.put(application.getLong("id"), message);
        }
        return result;
    }

    /**
     * 各许可分组申请的许可数超出可用许可数
     */
    public static Optional<String> checkLicenseEnough(DynamicObject[] applications) {
        // Rows are grouped by license group in first-seen order and pooled across all
        // applications, so their combined demand is tested.
        Map<Long, List<DynamicObject>> applyRows = new LinkedHashMap<>();
        for (DynamicObject application : applications) {
            // Only rows with applystatus "1" count toward demand.
            application.getDynamicObjectCollection("entryentity").stream().filter(v -> APPLY.equals(v.getString("applystatus")))
                    .forEach(v -> applyRows.computeIfAbsent(v.getLong("group.id"), k -> new ArrayList<>()).add(v));
        }
        for (Map.Entry<Long, List<DynamicObject>> group : applyRows.entrySet()) {
            // Makes one free-count lookup per group.
            int free = LicenseServiceHelper.getFreeLicenseCount(group.getKey());
            // Three apply rows for a group with two free licenses fail; exactly two pass. The
            // first failing group is returned and later groups are not checked.
            if (group.getValue().size() > free) {
                return Optional.of(String.format(ResManager.loadKDString("许可分组“%1$s”可用许可不足：申请%2$s个，可用%3$s个。",
                        "TaxcLicenseApplyService_2", "taxc-tctb-business", new Object[0]),
                        group.getValue().get(0).getString("group.name"), group.getValue().size(), free));
            }
        }
        return Optional.empty();
    }

    /**
     * 写入组织许可记录（tctb_tax_license）：申请启用，释放停用
     */
    public static void syncUpdateTaxLicense(DynamicObject[] applications) {
        List<DynamicObject> licenses = new ArrayList<>();
        for (DynamicObject application : applications) {
            for (DynamicObject row : application.getDynamicObjectCollection("entryentity")) {
                // Looks up an existing record by org and group, so a pair that already has a
                // record is updated rather than given a second one.
                QFilter[] filters = new QFilter[]{new QFilter("org", "=", row.getLong("org.id")), new QFilter("group", "=", row.getLong("group.id"))};
                DynamicObject license = BusinessDataServiceHelper.loadSingle("tctb_tax_license", "id,org,group,licenseid,unifiedsocialcode,enable", filters);
                // When no record exists, a new one is created and filled from the row.
                license = license == null ? BusinessDataServiceHelper.newDynamicObject("tctb_tax_license") : license;
                license.set("org", row.get("org"));
                license.set("group", row.get("group"));
                license.set("licenseid", row.get("licenseid"));
                license.set("unifiedsocialcode", row.get("unifiedsocialcode"));
                // Release rows keep the record but mark it disabled with "0".
                license.set("enable", enableValue(row));
                licenses.add(license);
            }
        }
        // All records are saved in one batch after the loop.
        SaveServiceHelper.save(licenses.toArray(new DynamicObject[0]));
    }

    /**
     * 更新税务组织（bastax_taxorg）的许可状态
     */
    public static void syncUpdateTaxOrg(DynamicObject[] applications) {
        // Insertion-ordered map keyed by org id. A later row for the same org overwrites an
        // earlier one, so the last row decides the status.
        Map<Long, String> statuses = new LinkedHashMap<>();
        for (DynamicObject application : applications) {
            application.getDynamicObjectCollection("entryentity").forEach(row -> statuses.put(row.getLong("org.id"), enableValue(row)));
        }
        // Unlike TaxcOrgDataServiceHelper, this load has no enable filter. Org ids with no tax
        // organization record are simply not updated.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bastax_taxorg", "id,licensestatus",
                new QFilter[]{new QFilter("id", "in", statuses.keySet())});
        for (DynamicObject org : orgs) {
            org.set("licensestatus", statuses.get(org.getLong("id")));
        }
        SaveServiceHelper.save(orgs);
    }

    /**
     * 申请为"1"，释放为"0"
     */
    private static String enableValue(DynamicObject row) {
        // Any applystatus other than "1", including null, gives "0".
        return APPLY.equals(row.getString("applystatus")) ? "1" : "0";
    }
}
