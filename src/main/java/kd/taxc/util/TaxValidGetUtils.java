/*
 * Lists the ids of tax systems usable today and of the enabled tax types under one tax system.
 */
package kd.taxc.util;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 可用的税收制度、税种
 */
public class TaxValidGetUtils {

    /**
     * 启用且在有效期内的税收制度id
     */
    public static List<Long> getValidTaxationsys() {
        // Today in the system default zone, the same zone date2LocalDate uses, so both sides
        // compare on one calendar.
        LocalDate today = LocalDate.now();
        // Validity is inclusive at both ends, and a null active or expiry date leaves that side
        // open. An expdate equal to today still passes.
        return QueryServiceHelper.query("bd_taxationsys", "id,activedate,expdate", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream()
                .filter(v -> v.getDate("activedate") == null || !DateUtils.date2LocalDate(v.getDate("activedate")).isAfter(today))
                .filter(v -> v.getDate("expdate") == null || !DateUtils.date2LocalDate(v.getDate("expdate")).isBefore(today))
                .map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 税收制度下启用的税种id
     */
    public static List<Long> getValidTaxType(long taxsystemId) {
        // Only the enable flag and the parent tax system filter tax types; no dates are checked.
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("taxationsys", "=", taxsystemId)};
        return QueryServiceHelper.query("bd_taxcategory", "id", filters).stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }
}
