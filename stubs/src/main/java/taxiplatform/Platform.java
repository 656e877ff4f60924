// Stands in for the taxi platform's dispatch logic behind vn-taxi-api and vn-fss: passengers, the
// fleet, orders, fare rules and stored files, in memory; drivers and the SMS gateway are operator calls.
package taxiplatform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Keeps the taxi platform's whole state in memory and answers named calls: call routes a passenger
 * app's request, and operator routes the steps that drivers, the SMS gateway, the bank and a
 * release publisher would take. An order moves through numeric states: 0 (reserved) or 1 (waiting)
 * on creation, 3 promised, 2 driver on the way, 16 riding, 17 awaiting payment and 18 paid, or it
 * ends at 35, 37, 39, 40 or 41 without a ride. A vehicle is busy exactly while it holds orderId.
 * Coordinates are integers in degrees x 1e6, and most replies carry rc 0 on success or rc 1 with
 * errMsg.
 */
class Platform {
    // Keys of a vehicle that an order takes over when its driver accepts it.
    private static final String[] DRIVER_KEYS = {"vid", "lpn", "tel", "driverId", "driverNo", "driverName",
            "driverHeadImg", "driverStar", "carStyle", "company", "watchMobile", "validDate", "certificateUrl"};

    /**
     * URL prefix of the server; every link handed out (city server URLs, driver pictures, release
     * downloads) is base plus a path.
     */
    private final String base;
    /**
     * Seed settings read here: watchMobile, nearKm, breakLimit and the three service phone numbers
     * that each new order copies.
     */
    private final JSONObject service;
    /**
     * Cities carry name, lat, lon and servers; fare rows are matched by city, carType and
     * seatType; addresses are matched by uid.
     */
    private final JSONArray cities, fares, addresses;
    /**
     * The seed's vehicle objects themselves, changed in place: position, dir, and orderId while
     * busy.
     */
    private final List<JSONObject> vehicles = new ArrayList<>();
    /**
     * Passengers are only appended, so passenger() can index by uid - 1.
     */
    private final List<JSONObject> passengers = new ArrayList<>(); // uid = index + 1
    private final List<JSONObject> orders = new ArrayList<>();     // id = index + 1
    /**
     * Phone number to the last code sent to it; a new request replaces the old code.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    /**
     * Keys are f<n> with the upload's extension, or d<vid>.png and c<vid>.png drawn by file() on
     * first request.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private JSONObject release; // the update service's reply naming its latest build, or null
    /**
     * Used only to make SMS codes.
     */
    private final Random random = new Random();

    /**
     * The seed must hold service, cities, fares, addresses and vehicles; a missing one throws
     * JSONException.
     */
    Platform(String base, JSONObject seed) throws JSONException {
        this.base = base;
        service = seed.getJSONObject("service");
        cities = seed.getJSONArray("cities");
        fares = seed.getJSONArray("fares");
        addresses = seed.getJSONArray("addresses");
        JSONArray fleet = seed.getJSONArray("vehicles");
        for (int i = 0; i < fleet.length(); i++) {
            JSONObject v = fleet.getJSONObject(i);
            long vid = v.getLong("vid");
            // Seed positions in degrees become integers, e.g. lat 36.061089 becomes 36061089; the
            // picture links name keys that file() draws when first asked.
            v.put("lat", micro(v.getDouble("lat"))).put("lon", micro(v.getDouble("lon")))
                    .put("watchMobile", service.getString("watchMobile"))
                    .put("driverHeadImg", base + "/vn-fss/d" + vid + ".png")
                    .put("certificateUrl", base + "/vn-fss/c" + vid + ".png");
            vehicles.add(v);
        }
    }

    /** An app call by its name; null when there is no such call. */
    JSONObject call(String name, JSONObject q) throws JSONException {
        // Null tells the caller the name is unknown, as distinct from the rc 1 reply of a known
        // call.
        switch (name) {
            case "register": return register(q);
            case "getPassengerInfo": return passengerInfo(q);
            case "updatePassengerInfo": return updatePassenger(q);
            case "getServerUrlByCity": return serverUrls(q);
            // An unregistered number gives id 0, since uids start at 1.
            case "getUserOfService": return ok().put("id", uidOf(q.optString("tel")));
            case "upCurGps": return nearbyVehicles(q);
            case "getVehTaxiMeterConfig": return meterConfig(q);
            case "getCarInfoByLpn": return carsByLpn(q);
            case "getHisOrderList": return orderList(q);
            case "getUsuallyAddress": return savedAddresses(q);
            case "callInfo": return callCar(q);
            case "callAssignOrder": return callAssigned(q);
            case "getOrderInfo": return orderInfo(q);
            case "getOrderState": return orderState(q);
            case "cancelCall": return cancel(q);
            case "getVehPosition": return vehiclePosition(q);
            case "getBreakRecord": return breakRecords(q);
            case "complain": return complain(q);
            case "assess": return assess(q);
            case "payByICBC": return bankRequest(q);
            default: return null;
        }
    }

    /** An operator call (the SMS gateway, the drivers' machines, the bank, a release's publisher); null when unknown. */
    JSONObject operator(String name, JSONObject q) throws JSONException {
        switch (name) {
            case "smsCode": {
                // Reads back the code register stored, so a test can finish a login without a real
                // SMS.
                String code = smsCodes.get(q.optString("tel"));
                return code == null ? err("没有发给该号码的验证码") : ok().put("code", code);
            }
            case "driver": return driverAction(q);
            case "pay": return payResult(q);
            case "release": return publish(q);
            default: return null;
        }
    }

    // ---- passengers ----

    private JSONObject register(JSONObject q) throws JSONException {
        // Login takes two calls with the same tel: without code it sends one, with code it checks
        // it.
        String tel = q.optString("tel"), code = q.optString("code");
        if (tel.isEmpty()) return err("手机号为空");
        if (code.isEmpty()) {
            // Plays the SMS: the code stays valid until the next one for this phone.
            smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
            return ok();
        }
        // A number never sent a code gets null here, which no code equals.
        if (!code.equals(smsCodes.get(tel))) return err("验证码错误");
        // Logging in again with a known number returns its existing uid; a new one gets the next
        // index, e.g. 3 when two passengers exist.
        long uid = uidOf(tel);
        if (uid == 0) {
            uid = passengers.size() + 1;
            // JSONObject.NULL keeps the name key present, so passengerInfo returns an explicit
            // JSON null until the app sets a name.
            passengers.add(new JSONObject().put("uid", uid).put("tel", tel).put("name", JSONObject.NULL)
                    .put("gender", 0).put("passengerHeadUrl", ""));
        }
        return ok().put("uid", uid);
    }

    private long uidOf(String tel) throws JSONException {
        // Linear search; 0 for an unknown number cannot clash with a real uid.
        for (JSONObject p : passengers) if (p.getString("tel").equals(tel)) return p.getLong("uid");
        return 0;
    }

    private JSONObject passenger(long uid) {
        // The range check turns a missing uid (optLong gives 0) or an unknown one into null before
        // the cast.
        return uid >= 1 && uid <= passengers.size() ? passengers.get((int) uid - 1) : null;
    }

    private JSONObject passengerInfo(JSONObject q) throws JSONException {
        JSONObject p = passenger(q.optLong("uid"));
        if (p == null) return err("用户不存在");
        // name may be JSONObject.NULL and is passed through as JSON null.
        return ok().put("name", p.get("name")).put("gender", p.getInt("gender"))
                .put("passengerHeadUrl", p.getString("passengerHeadUrl"));
    }

    private JSONObject updatePassenger(JSONObject q) throws JSONException {
        // This call names the passenger by passengerId, not uid; only the four listed keys are
        // copied and any others in the request are ignored.
        JSONObject p = passenger(q.optLong("passengerId"));
        if (p == null) return err("用户不存在");
        for (String key : new String[]{"name", "gender", "passengerHeadUrl", "age"}) {
            if (q.has(key)) p.put(key, q.get(key));
        }
        return ok();
    }

    private JSONObject serverUrls(JSONObject q) throws JSONException {
        // The name goes through city()'s prefix match, so "兰州市" finds the 兰州 entry.
        JSONObject city = city(q.optString("name"));
        if (city == null) return err("该城市暂未开通服务");
        JSONArray list = new JSONArray(), servers = city.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            // Each seed server path becomes a full URL by joining it to base.
            list.put(new JSONObject().put("name", city.getString("name")).put("title", s.getString("title"))
                    .put("url", base + s.getString("path")));
        }
        return ok().put("list", list);
    }

    /** The seed city a name belongs to: "兰州市" and "兰州" both name 兰州. */
    private JSONObject city(String name) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            String cityName = c.getString("name");
            // The empty check is needed because every name starts with "", which would match the
            // first city; when names overlap, the first city in seed order wins.
            if (!name.isEmpty() && (name.startsWith(cityName) || cityName.startsWith(name))) return c;
        }
        return null;
    }

    private JSONObject savedAddresses(JSONObject q) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < addresses.length(); i++) {
            // Rows are returned as stored, uid field included.
            if (addresses.getJSONObject(i).getLong("uid") == q.optLong("uid")) list.put(addresses.getJSONObject(i));
        }
        return ok().put("list", list);
    }

    // ---- fleet and fares ----

    private JSONObject vehicle(long vid) throws JSONException {
        // Linear search; null for an unknown vid, including 0 from a missing number.
        for (JSONObject v : vehicles) if (v.getLong("vid") == vid) return v;
        return null;
    }

    /** Free vehicles of a car type within the service radius; a taxi's seat type does not matter. */
    private List<JSONObject> freeNear(int lat, int lon, int carType, int seatType) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject v : vehicles) {
            // A vehicle holding orderId is busy and skipped; for carType 1 any seat type passes;
            // distance is measured against the seed's nearKm.
            if (!v.has("orderId") && v.getInt("carType") == carType
                    && (carType == 1 || v.getInt("seatType") == seatType)
                    && km(v.getInt("lat"), v.getInt("lon"), lat, lon) <= service.getDouble("nearKm")) near.add(v);
        }
        return near;
    }

    private JSONObject nearbyVehicles(JSONObject q) throws JSONException {
        // num accepts coordinates sent as text or as numbers.
        int lat = num(q, "lat"), lon = num(q, "lon");
        JSONArray list = new JSONArray();
        for (JSONObject v : freeNear(lat, lon, q.optInt("carType"), q.optInt("seatType"))) {
            list.put(new JSONObject().put("vid", v.getLong("vid")).put("lat", v.getInt("lat"))
                    .put("lon", v.getInt("lon")).put("dir", v.getInt("dir")));
        }
        return ok().put("totalCount", list.length()).put("list", list);
    }

    private JSONObject carsByLpn(JSONObject q) throws JSONException {
        // Matching is by substring on the normalized text, so a partial plate finds every vehicle
        // containing it and an empty lpn lists the whole fleet.
        String text = plain(q.optString("lpn"));
        JSONArray list = new JSONArray();
        for (JSONObject v : vehicles) if (plain(v.getString("lpn")).contains(text)) list.put(v);
        return ok().put("carList", list);
    }

    private static String plain(String lpn) {
        // "甘a·123 45" becomes "甘A12345": the middle dot and spaces go and Latin letters are
        // upper-cased, so the query and plates compare alike.
        return lpn.replace("·", "").replace(" ", "").toUpperCase();
    }

    /**
     * A fare row with seatType below 0 fits every seat type; the first fitting row in seed order
     * wins; an unknown city gives null.
     */
    private JSONObject fareRules(String cityName, int carType, int seatType) throws JSONException {
        JSONObject city = city(cityName);
        for (int i = 0; city != null && i < fares.length(); i++) {
            JSONObject f = fares.getJSONObject(i);
            if (f.getString("city").equals(city.getString("name")) && f.getInt("carType") == carType
                    && (f.getInt("seatType") < 0 || f.getInt("seatType") == seatType)) return f;
        }
        return null;
    }

    private JSONObject meterConfig(JSONObject q) throws JSONException {
        JSONObject f = fareRules(q.optString("cityName"), q.optInt("carType"), q.optInt("seatType"));
        if (f == null) return err("该城市暂无计费规则");
        return ok().put("dayStart", f.getString("dayStart")).put("nightStart", f.getString("nightStart"))
                .put("waitSpeed", f.getInt("waitSpeed")).put("oddDispose", f.getInt("oddDispose"))
                .put("list", f.getJSONArray("list"));
    }

    /**
     * The charge of one valuation type (0 mileage in km, 1 waiting in minutes), reckoned as the app's
     * Valuation does: each "stable" row (way 1) is a fixed price covering qty up to its distance; each
     * "average" row (other ways) a price per unit from the bound before it up to its own distance,
     * the last one without an upper bound.
     */
    private static double charge(JSONArray list, int type, double qty, boolean night) throws JSONException {
        // Example: a stable row (distance 3, price 10) and average rows (distance 10, price 2) and
        // (distance 20, price 3), with qty 12: fee 10 from 3, then 2 x (10 - 3) = 14, then the
        // last row 3 x (12 - 10) = 6, total 30.
        if (qty <= 0) return 0;
        List<JSONObject> stable = new ArrayList<>(), average = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            // Rows of the other valuation type are left out.
            if (r.getInt("valuationType") == type) (r.getInt("valuationWay") == 1 ? stable : average).add(r);
        }
        // optInt makes a row without distance sort first as 0.
        Comparator<JSONObject> byDistance = Comparator.comparingInt(r -> r.optInt("distance"));
        stable.sort(byDistance);
        average.sort(byDistance);
        String price = night ? "nightPrice" : "dayPrice";
        double fee = 0, from = 0;
        // Every stable row is charged in full once qty is above 0, whatever its distance; from
        // ends at the largest stable distance.
        for (JSONObject r : stable) {
            fee += r.getDouble(price);
            from = r.getInt("distance");
        }
        for (int i = 0; i < average.size(); i++) {
            int bound = average.get(i).getInt("distance");
            // A middle row stops at its bound or at qty, whichever is lower; only the last row
            // runs on to qty.
            double to = i + 1 < average.size() ? Math.min(qty, bound) : qty;
            if (to > from) fee += average.get(i).getDouble(price) * (to - from);
            // Math.max keeps from from falling back when a bound lies below the stable distance,
            // so no stretch is charged twice.
            from = Math.max(from, bound);
        }
        return fee;
    }

    /** The fare of a ride; night prices apply from nightStart to dayStart ("HH:mm"), at boarding time. */
    private static double fare(JSONObject rules, double km, int minutes, String upTime) throws JSONException {
        // Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" are "HH:mm"; zero-padded times compare
        // correctly as text.
        String hhmm = upTime.substring(11, 16);
        // With nightStart "23:00" and dayStart "06:00", boarding at 23:30 or 05:59 is night and
        // 12:00 is day.
        boolean night = hhmm.compareTo(rules.getString("nightStart")) >= 0
                || hhmm.compareTo(rules.getString("dayStart")) < 0;
        JSONArray list = rules.getJSONArray("list");
        // Mileage is charged on km, waiting on minutes.
        double fee = charge(list, 0, km, night) + charge(list, 1, minutes, night);
        // oddDispose as the app's Valuation reads it: 1 rounds to whole yuan, 2 drops the fraction, 3
        // rounds it up, others keep it; then 0.1 yuan, as the app rounds its estimate.
        switch (rules.getInt("oddDispose")) {
            case 1: fee = Math.round(fee); break;
            case 2: fee = Math.floor(fee); break;
            case 3: fee = Math.ceil(fee); break;
            default: break;
        }
        // Example: 30.46 with oddDispose 0 becomes round(304.6) / 10 = 30.5; with oddDispose 1 it
        // is first rounded to 30, giving 30.0.
        return Math.round(fee * 10) / 10.0;
    }

    // ---- orders ----

    private JSONObject order(long id) {
        // Same range check as passenger(): a missing or unknown id gives null.
        return id >= 1 && id <= orders.size() ? orders.get((int) id - 1) : null;
    }

    /**
     * A new order from a call request: an immediate one waits for a driver (1), a reserved one is
     * created (0) until a driver promises it; null for an unknown passenger.
     */
    private JSONObject newOrder(JSONObject q) throws JSONException {
        JSONObject p = passenger(q.optLong("uid"));
        if (p == null) return null;
        // The id is taken from the size before the add, so it equals index + 1.
        int id = orders.size() + 1, lat = num(q, "startLat"), lon = num(q, "startLon");
        String now = now("yyyy-MM-dd HH:mm:ss");
        // uniteNo is "TX", today's yyyyMMdd and the id in six digits, e.g. id 7 ends "000007";
        // passengerTel defaults to the registered number and reserve to the creation time.
        JSONObject o = new JSONObject().put("id", id).put("uniteNo", "TX" + now("yyyyMMdd") + String.format("%06d", id))
                .put("uid", p.getLong("uid")).put("passengerTel", q.optString("tel", p.getString("tel")))
                .put("state", q.optInt("callType") == 1 ? 0 : 1).put("callType", q.optInt("callType")).put("appOrCall", 0)
                .put("carType", q.optInt("carType")).put("seatType", q.optInt("seatType"))
                .put("lat", lat).put("lon", lon).put("startLat", lat).put("startLon", lon)
                .put("endLat", num(q, "endLat")).put("endLon", num(q, "endLon"))
                .put("startSite", q.optString("startSite")).put("endSite", q.optString("endSite"))
                .put("reserve", q.optString("reserve", now)).put("ct", now).put("bonus", q.optInt("bonus"))
                .put("forecastKilometre", q.optDouble("forecastKilometre", 0))
                .put("forecastMoney", q.optDouble("forecastMoney", 0))
                .put("isComplain", 0).put("callCenterTel", service.getString("callCenterTel"))
                .put("customerServiceTel", service.getString("customerServiceTel"))
                .put("emergencyHelpTel", service.getString("emergencyHelpTel"));
        // Counts the free fitting vehicles near the start when the order is made; none is bound to
        // the order yet.
        o.put("notifyCarNum", freeNear(lat, lon, o.getInt("carType"), o.getInt("seatType")).size());
        orders.add(o);
        return o;
    }

    private JSONObject callCar(JSONObject q) throws JSONException {
        JSONObject o = newOrder(q);
        // This failure reply uses text rather than errMsg.
        if (o == null) return new JSONObject().put("rc", 1).put("text", "召车失败，请先登录");
        String text = o.getInt("callType") == 1 ? "召车成功，预约订单已提交"
                : "召车成功，已通知附近" + o.getInt("notifyCarNum") + "辆车";
        return ok().put("text", text).put("orderId", o.getLong("id"));
    }

    /** A call to one chosen vehicle: result 1 when that vehicle is unknown or busy. */
    private JSONObject callAssigned(JSONObject q) throws JSONException {
        JSONObject v = vehicle(num(q, "vid"));
        // The reply keeps rc 0 and signals failure through result 1; the passenger is checked
        // first so newOrder cannot return null below.
        if (v == null || v.has("orderId") || passenger(q.optLong("uid")) == null) return ok().put("result", 1);
        JSONObject o = newOrder(q);
        // The take step later uses assignVid to bind this vehicle instead of the nearest one.
        o.put("assignVid", v.getLong("vid")).put("notifyCarNum", 1);
        return ok().put("result", 0).put("orderId", o.getLong("id"));
    }

    private JSONObject orderInfo(JSONObject q) throws JSONException {
        JSONObject o = order(q.optLong("orderId"));
        // The reply is a copy, so adding rc does not touch the stored order and the caller cannot
        // change it.
        return o == null ? err("订单不存在") : new JSONObject(o.toString()).put("rc", 0);
    }

    private JSONObject orderState(JSONObject q) throws JSONException {
        JSONObject o = order(q.optLong("orderId"));
        return o == null ? err("订单不存在") : ok().put("id", o.getLong("id")).put("state", o.getInt("state"));
    }

    private JSONObject orderList(JSONObject q) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        // Walking backward lists the newest orders first.
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).getLong("uid") == q.optLong("uid")) mine.add(orders.get(i));
        }
        return ok().put("totalCount", mine.size())
                .put("orderList", page(mine, q.optInt("pageNo", 1), q.optInt("pageSize", 10)));
    }

    private static JSONArray page(List<JSONObject> rows, int pageNo, int pageSize) {
        JSONArray page = new JSONArray();
        // pageNo counts from 1: page 2 of size 10 gives rows 10 to 19; a page past the end, or
        // pageNo 0 or below, gives an empty array.
        for (int i = Math.max(0, (pageNo - 1) * pageSize); i < Math.min(rows.size(), pageNo * pageSize); i++) {
            page.put(rows.get(i));
        }
        return page;
    }

    /** Reason 1: the passenger cancels (39); reason 2: the passenger did not get in (37). */
    private JSONObject cancel(JSONObject q) throws JSONException {
        JSONObject o = order(q.optLong("orderId"));
        if (o == null) return err("订单不存在");
        // States 0 to 3 can be cancelled; riding, unpaid, paid and ended orders cannot.
        if (o.getInt("state") > 3) return err("订单已结束，无法取消");
        boolean notIn = q.optInt("reason", 1) == 2;
        o.put("state", notIn ? 37 : 39).put("cancelReason", notIn ? "乘客未上车" : "乘客取消");
        // Cancelling a driver who has set out counts against the passenger.
        if (!notIn && o.has("vid")) o.put("breakReason", 3);
        // Frees the vehicle so it is offered again.
        release(o);
        return ok();
    }

    private void release(JSONObject o) throws JSONException {
        // An order never taken has no vid, and then nothing is freed.
        JSONObject v = o.has("vid") ? vehicle(o.getLong("vid")) : null;
        if (v != null) v.remove("orderId");
    }

    /** The vehicle's position; a driver on the way comes up to 300 m closer to the asking passenger. */
    private JSONObject vehiclePosition(JSONObject q) throws JSONException {
        JSONObject v = vehicle(num(q, "vid"));
        if (v == null) return err("车辆不存在");
        JSONObject o = v.has("orderId") ? order(v.getLong("orderId")) : null;
        // Moves only while the driver is on the way and has not arrived; moveToward stops at the
        // passenger's point rather than overshooting.
        if (o != null && o.getInt("state") == 2 && !o.has("arrived")) moveToward(v, num(q, "lat"), num(q, "lon"), 0.3);
        return ok().put("vid", v.getLong("vid")).put("lat", v.getInt("lat")).put("lon", v.getInt("lon"))
                .put("dir", v.getInt("dir"));
    }

    private JSONObject breakRecords(JSONObject q) throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        // Matches on the order's phone number, newest first; reason 3 comes from a passenger
        // cancel after a driver was bound, 4 from a driver not finding the passenger.
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (o.has("breakReason") && o.getString("passengerTel").equals(q.optString("tel"))) {
                records.add(new JSONObject().put("id", o.getLong("id")).put("tel", o.getString("passengerTel"))
                        .put("flag", 1).put("reason", o.getInt("breakReason")).put("lpn", o.optString("lpn"))
                        .put("type", 1).put("ct", o.getString("ct")).put("startSite", o.getString("startSite"))
                        .put("endSite", o.getString("endSite")).put("appOrCall", o.getInt("appOrCall")));
            }
        }
        // Example: with breakLimit 3, three records give inBlack 0 and two give 1.
        int limit = service.getInt("breakLimit");
        // inBlack 0 means the number is blacklisted.
        return ok().put("count", limit).put("totalCount", records.size())
                .put("inBlack", records.size() >= limit ? 0 : 1)
                .put("recordList", page(records, q.optInt("pageNum", 1), q.optInt("pageSize", 10)));
    }

    private JSONObject complain(JSONObject q) throws JSONException {
        JSONObject o = order(q.optLong("orderId"));
        if (o == null) return err("订单不存在");
        // No state check; a later complaint replaces the reason.
        o.put("isComplain", 1).put("complainReason", q.optInt("reason"));
        return ok();
    }

    private JSONObject assess(JSONObject q) throws JSONException {
        JSONObject o = order(q.optLong("orderId"));
        if (o == null) return err("订单不存在");
        // No state or range check on star or payType.
        o.put("star", q.optInt("star")).put("payType", q.optInt("payType"));
        return ok();
    }

    /** The bank's pay request for an unpaid order; the order stays unpaid until the bank reports. */
    private JSONObject bankRequest(JSONObject q) throws JSONException {
        JSONObject o = null;
        // Looks the order up by uniteNo, not by id.
        for (JSONObject each : orders) if (each.getString("uniteNo").equals(q.optString("uniteNo"))) o = each;
        if (o == null) return err("订单不存在");
        // Only an order awaiting payment (17) can be paid.
        if (o.getInt("state") != 17) return err("订单不是待支付状态");
        // Math.round turns yuan into whole fen: 0.29 x 100 is 28.999999999999996 in double, which
        // a cast would cut to 28 while rounding gives 29.
        String tranData = base64(new JSONObject().put("orderid", o.getString("uniteNo"))
                .put("amount", Math.round(o.getDouble("amount") * 100)).put("curType", "001")
                .put("orderDate", now("yyyyMMddHHmmss")).put("clientType", q.optInt("clientType")).toString());
        // merSignMsg is the Base64 of the SHA-256 of the Base64 tranData text, not of the JSON
        // itself.
        return ok().put("interfaceName", "ICBC_WAPB_THIRD").put("interfaceVersion", "1.0.0.0").put("tranData", tranData)
                .put("merSignMsg", base64(sha256(tranData))).put("merCert", base64("taxiplatform merchant"));
    }

    // ---- the drivers' side and the bank (operator) ----

    /** A driver's step on an order; the reply carries the push the platform sends to the passenger. */
    private JSONObject driverAction(JSONObject q) throws JSONException {
        // The order id may arrive as a number or as text.
        JSONObject o = order(num(q, "orderId"));
        if (o == null) return err("订单不存在");
        int state = o.getInt("state");
        // Non-null only once a take has bound a vehicle to the order.
        JSONObject v = o.has("vid") ? vehicle(o.getLong("vid")) : null;
        String action = q.optString("action");
        switch (action) {
            case "take": {
                // Take is allowed in states 0 and 1, and in 3 for the second take of a promised
                // reservation.
                if (state > 1 && state != 3) return err("订单不在待接状态");
                if (v == null) {
                    // The vehicle comes from an explicit vid, else the order's assignVid, else the
                    // nearest free fitting vehicle.
                    v = q.has("vid") ? vehicle(num(q, "vid"))
                            : o.has("assignVid") ? vehicle(o.getLong("assignVid")) : nearest(o);
                    if (v == null || v.has("orderId")) return err("没有可派的车辆");
                    // Copies the driver's details onto the order so order replies and pushes show
                    // them; a seed vehicle without one of these keys throws here.
                    for (String key : DRIVER_KEYS) o.put(key, v.get(key));
                    v.put("orderId", o.getLong("id"));
                }
                // A reserved order is first only promised (3); the driver sets out with a second take.
                if (state <= 1 && o.getInt("callType") == 1) return push(o.put("state", 3), 5, view(o));
                // Example: a reserved order goes 0 to 3 on the first take and 3 to 2 on the
                // second, when its vehicle is already bound and selection is skipped.
                return push(o.put("state", 2), 1, view(o));
            }
            case "arrive":
                if (state != 2) return err("司机不在接驾途中");
                // Puts the vehicle on the pickup point and sets arrived, which stops
                // vehiclePosition from moving it; the state stays 2.
                v.put("lat", o.getInt("lat")).put("lon", o.getInt("lon"));
                return push(o.put("arrived", 1), 2, view(o).put("type", 1));
            case "start":
                // Start works with or without an arrive step before it.
                if (state != 2) return err("司机不在接驾途中");
                v.put("lat", o.getInt("lat")).put("lon", o.getInt("lon"));
                // upTime later decides night pricing and dates the drop-off.
                o.put("state", 16).put("upTime", now("yyyy-MM-dd HH:mm:ss"));
                return ok().put("state", 16);
            case "finish": {
                if (state != 16) return err("乘客未上车");
                // The fare city is the seed city whose centre is closest to the pickup point.
                String city = nearestCity(o.getInt("lat"), o.getInt("lon"));
                JSONObject rules = fareRules(city, o.getInt("carType"), o.getInt("seatType"));
                if (rules == null) return err("该城市暂无计费规则");
                double straight = km(o.getInt("lat"), o.getInt("lon"), o.getInt("endLat"), o.getInt("endLon"));
                double forecast = o.getDouble("forecastKilometre");
                // Distance comes from the request, else the forecast when above 0, else the
                // straight line; it is rounded to 0.1 km, e.g. 7.46 becomes 7.5.
                double km = Math.round(q.optDouble("km", forecast > 0 ? forecast : straight) * 10) / 10.0;
                int minutes = q.optInt("waitTime");
                // The meter's ride time (rideMinutes), when given, dates the drop-off after boarding.
                String down = q.has("rideMinutes") ? after(o.getString("upTime"), q.getInt("rideMinutes"))
                        : now("yyyy-MM-dd HH:mm:ss");
                o.put("state", 17).put("downTime", down)
                        .put("vialogMile", km).put("waitTime", minutes)
                        .put("amount", fare(rules, km, minutes, o.getString("upTime")));
                // Double.MAX_VALUE makes the step cover the whole way, so the vehicle lands on the
                // destination.
                moveToward(v, o.getInt("endLat"), o.getInt("endLon"), Double.MAX_VALUE);
                // The vehicle is free again while the order waits for payment in state 17.
                release(o);
                return push(o, 2, view(o).put("type", 2));
            }
            case "notFound":
            case "cannotCome": {
                // A driver can drop only a bound order, promised (3) or on the way (2), so lpn,
                // tel and vid exist on it.
                if (state != 2 && state != 3) return err("订单不在接驾阶段");
                boolean notFound = action.equals("notFound");
                o.put("state", 35).put("cancelReason", notFound ? "司机未接到乘客" : "司机临时有事");
                // Not finding the passenger counts against them in breakRecords.
                if (notFound) o.put("breakReason", 4);
                release(o);
                // Long.parseLong needs the vehicle's tel to be digits only; other text throws
                // NumberFormatException.
                return push(o, 3, new JSONObject().put("orderId", o.getLong("id")).put("lpn", o.getString("lpn"))
                        .put("tel", Long.parseLong(o.getString("tel"))).put("vid", o.getLong("vid"))
                        .put("flag", notFound ? 0 : 1));
            }
            case "expire":
                // The platform drops an order no driver took within its validity.
                if (state != 1) return err("订单不在待接状态");
                o.put("state", 41).put("cancelReason", "订单超过时效");
                return ok().put("state", 41);
            case "noDriver":
                // Unlike expire, this one pushes a message to the passenger.
                if (state != 1) return err("订单不在待接状态");
                o.put("state", 40).put("cancelReason", "无司机应答");
                return push(o, 7, new JSONObject().put("orderId", o.getLong("id")).put("result", 40)
                        .put("message", "没有司机应答，请重新叫车。"));
            default:
                return err("未知的司机操作: " + action);
        }
    }

    /** The bank's payment result: tranStat 1 (the default) pays the order (18). */
    private JSONObject payResult(JSONObject q) throws JSONException {
        JSONObject o = order(num(q, "orderId"));
        if (o == null) return err("订单不存在");
        if (o.getInt("state") != 17) return err("订单不是待支付状态");
        // A value other than 1 leaves the order at 17, so a later pay step can still succeed.
        int tranStat = q.optInt("tranStat", 1);
        if (tranStat == 1) o.put("state", 18);
        return push(o, 8, new JSONObject().put("orderId", o.getLong("id")).put("tranStat", tranStat)
                .put("orderDate", now("yyyyMMddHHmmss"))
                .put("amount", String.valueOf(Math.round(o.getDouble("amount") * 100)))
                .put("comment", tranStat == 1 ? "支付成功" : "支付失败"));
    }

    /**
     * The closest free fitting vehicle to the pickup point; on a tie the earlier one in fleet
     * order stays; null when none is within nearKm.
     */
    private JSONObject nearest(JSONObject o) throws JSONException {
        JSONObject best = null;
        for (JSONObject v : freeNear(o.getInt("lat"), o.getInt("lon"), o.getInt("carType"), o.getInt("seatType"))) {
            if (best == null || km(v.getInt("lat"), v.getInt("lon"), o.getInt("lat"), o.getInt("lon"))
                    < km(best.getInt("lat"), best.getInt("lon"), o.getInt("lat"), o.getInt("lon"))) best = v;
        }
        return best;
    }

    /**
     * With no cities the name stays "", which fareRules then finds no rules for.
     */
    private String nearestCity(int lat, int lon) throws JSONException {
        String name = "";
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            // City centres are in degrees in the seed and are converted for km().
            double d = km(lat, lon, micro(c.getDouble("lat")), micro(c.getDouble("lon")));
            if (d < best) { best = d; name = c.getString("name"); }
        }
        return name;
    }

    /** The order as a push message reads it: every order key, with orderId beside id. */
    private static JSONObject view(JSONObject o) throws JSONException {
        // A copy, so adding orderId leaves the stored order unchanged.
        return new JSONObject(o.toString()).put("orderId", o.getLong("id"));
    }

    /**
     * The reply to an operator step: the new state and the push for the passenger's phone (alias =
     * their tel). extra is the exact text of JPush's extra "cn.jpush.android.EXTRA": {"type", "msg"},
     * msg being the message object as JSON text.
     */
    private static JSONObject push(JSONObject o, int type, JSONObject msg) throws JSONException {
        // msg is nested as JSON text inside a string, e.g. {"type":1,"msg":"{\"id\":7,...}"}, so
        // the app parses twice.
        String extra = new JSONObject().put("type", type).put("msg", msg.toString()).toString();
        return ok().put("state", o.getInt("state"))
                .put("push", new JSONObject().put("type", type).put("alias", o.getString("passengerTel"))
                        .put("extra", extra));
    }

    // ---- the update service's releases ----

    /** Publishes a build (versionCode, versionName, the file in Base64); its file is then served under /vn-fss/. */
    private JSONObject publish(JSONObject q) throws JSONException {
        // The Base64 file is stored under a new f<n>.apk key; an earlier release's file stays
        // stored, only release is replaced.
        String key = upload("app.apk", Base64.getDecoder().decode(q.getString("file"))).getString("key");
        // release starts from ok(), so the served reply already carries rc 0.
        release = ok().put("versionCode", q.getLong("versionCode"))
                .put("versionName", q.getString("versionName")).put("downloadURL", base + "/vn-fss/" + key);
        return ok().put("downloadURL", release.getString("downloadURL"));
    }

    /** The latest published build, or rc 0 alone when none is. */
    JSONObject latestRelease() throws JSONException {
        // A reply without versionCode reads as 0 in the update check's optLong, so no update is
        // offered.
        return release == null ? ok() : release;
    }

    // ---- files (vn-fss) ----

    /** Keeps an uploaded file; the reply's key names it under /vn-fss/. */
    JSONObject upload(String filename, byte[] data) throws JSONException {
        int dot = filename.lastIndexOf('.');
        // Files are never removed, so size + 1 gives an f number not used before: with two stored
        // files, "photo.jpg" becomes "f3.jpg" and a name without a dot becomes "f3".
        String key = "f" + (files.size() + 1) + (dot >= 0 ? filename.substring(dot) : "");
        files.put(key, data);
        return new JSONObject().put("code", 0).put("key", key);
    }

    /** A stored file; the drivers' photos (d<vid>.png) and certificates (c<vid>.png) are drawn on first use. */
    byte[] file(String key) throws JSONException, IOException {
        // Only d<digits>.png or c<digits>.png yields a vid; every other key gets 0 and is only
        // looked up.
        long vid = key.matches("[dc]\\d+\\.png") ? Long.parseLong(key.replaceAll("\\D", "")) : 0;
        if (!files.containsKey(key) && vehicle(vid) != null) {
            // The hue steps 0.13 of the colour wheel per vid, so neighbouring vehicles get
            // different colours; photos show a white figure on that colour, certificates a
            // coloured figure on light grey.
            int hue = Color.HSBtoRGB(vid * 0.13f, 0.5f, 0.8f);
            files.put(key, key.startsWith("d") ? portrait(hue, 0xFFFFFF) : portrait(0xF4F4F4, hue));
        }
        return files.get(key);
    }

    /** A 96 x 96 PNG: a head-and-shoulders figure on a plain background. */
    private static byte[] portrait(int background, int figure) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                // The head is a circle of radius 18 (324 = 18 x 18) centred at (48, 36); the body
                // a circle of radius 40 centred at (48, 104), below the image, so only its top
                // shows as shoulders.
                int dx = x - 48, head = (y - 36) * (y - 36), body = (y - 104) * (y - 104);
                img.setRGB(x, y, dx * dx + head < 324 || dx * dx + body < 1600 ? figure : background);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("rc", 0);
    }

    private static JSONObject err(String message) throws JSONException {
        return new JSONObject().put("rc", 1).put("errMsg", message);
    }

    /** An int the app sends as a number or as a string (coordinates: degrees x 1e6 as text). */
    private static int num(JSONObject q, String key) {
        // Text "36061089" and number 36061089 both give 36061089; a fraction is cut off, a missing
        // key gives 0 and non-numeric text throws NumberFormatException.
        return (int) Double.parseDouble(q.optString(key, "0"));
    }

    private static int micro(double degrees) {
        // Rounds rather than truncates, so 36.0610889999 still gives 36061089.
        return (int) Math.round(degrees * 1e6);
    }

    /** Great-circle distance in km between two points in degrees x 1e6. */
    private static double km(int lat1, int lon1, int lat2, int lon2) {
        // Haversine formula on a sphere of radius 6371 km; 10000 units of latitude (0.01 degree)
        // is about 1.11 km.
        double p1 = Math.toRadians(lat1 / 1e6), p2 = Math.toRadians(lat2 / 1e6);
        double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
        double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Moves a vehicle up to stepKm toward a point and turns its heading (degrees from north) that way. */
    private static void moveToward(JSONObject v, int lat, int lon, double stepKm) throws JSONException {
        int vLat = v.getInt("lat"), vLon = v.getInt("lon");
        double d = km(vLat, vLon, lat, lon);
        if (d == 0) return;
        // Example: 1.2 km away with a 0.3 km step gives f 0.25, a quarter of the way; closer than
        // one step gives 1 and the vehicle reaches the point.
        double f = Math.min(1, stepKm / d);
        // The east offset is scaled by the cosine of the latitude so the angle is a compass
        // bearing: atan2 gives 0 for north, 90 for east and -90 for west.
        double heading = Math.toDegrees(Math.atan2((lon - vLon) * Math.cos(Math.toRadians(vLat / 1e6)), lat - vLat));
        // Adding 360 before the modulo maps a west heading of -90 to 270 and keeps 0 at 0.
        v.put("lat", vLat + (int) Math.round((lat - vLat) * f)).put("lon", vLon + (int) Math.round((lon - vLon) * f))
                .put("dir", (int) Math.round(heading + 360) % 360);
    }

    private static String now(String pattern) {
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** A "yyyy-MM-dd HH:mm:ss" time some minutes after another. */
    private static String after(String time, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Example: 10:50:00 plus 15 minutes gives 11:05:00, and the date rolls over past midnight.
        return format.format(new Date(format.parse(time, new ParsePosition(0)).getTime() + minutes * 60000L));
    }

    private static String base64(String text) {
        return base64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] sha256(String text) {
        try {
            // Every Java platform is required to support SHA-256, so this checked exception is
            // only rethrown unchecked.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
