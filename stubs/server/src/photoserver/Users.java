/* Stand-in server (see StandInServer): the user record the client parses (43 fields split by ';'). */
package photoserver;

import java.util.Map;

public final class Users {
    /** The record's fields in order; sex is stored as 1/0 and sent as 男/女. */
    public static final String[] FIELDS = {"id", "petName", "sex", "remark", "registerDate", "lastLoginDate", "photoUrl",
        "hunterCoin", "email", "qq", "msn", "phoneNum", "blog", "kaixin", "renren", "mobileNum", "favDes1", "favDes2",
        "favDes3", "star", "bloodType", "statusDes", "birthDay", "currProvince", "currCity", "currDistrict",
        "birthProvince", "birthCity", "birthDistrict", "age", "income", "houseType", "carType", "occupation", "height",
        "weight", "fitnessType", "fav1Id", "fav2Id", "fav3Id", "fav1TypeId", "fav2TypeId", "fav3TypeId"};
    private static final String NUMBERS = ",hunterCoin,star,bloodType,age,income,houseType,carType,height,weight,"
        + "fitnessType,fav1Id,fav2Id,fav3Id,fav1TypeId,fav2TypeId,fav3TypeId,";

    private Users() {
    }

    public static Store.Table table() {
        return Store.table("users");
    }

    public static Map<String, String> get(int id) {
        return table().get(id);
    }

    /** The record: "null" for missing text and "0" for missing numbers, so no field is empty. */
    public static String record(Map<String, String> user) {
        StringBuilder out = new StringBuilder();
        for (String field : FIELDS) {
            String value = user.get(field);
            if ("sex".equals(field)) {
                value = "1".equals(value) ? "男" : "女";
            } else if (value == null || value.isEmpty()) {
                value = NUMBERS.contains("," + field + ",") ? "0" : "null";
            }
            out.append(out.length() == 0 ? "" : ";").append(value.replace(';', ','));
        }
        return out.toString();
    }
}
