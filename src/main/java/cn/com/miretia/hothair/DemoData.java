/*
 * Builds and serves a self-contained demo mode. seed fills the local vaults named "demo_personal",
 * "demo_stylist", "demo_salon" and "demo_platform" with fictional records, and only adds records
 * whose ids are not already present. It writes the platform's business document once, from
 * initial. request then imitates the commerce API on that document: it reads business.hhv, answers
 * GET requests without writing, and for every other method edits the parsed document in place and
 * saves it back. The helpers copy, find and view are shared by both paths.
 */
package cn.com.miretia.hothair;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so all state lives in the vault files and the preferences.
 */
final class DemoData {
    /**
     * These fixed ids tie the seeded providers and the holder coupon together inside initial;
     * bookings and coupons refer to providers by these values.
     */
    static final String PROVIDER="d0000000000000000000000000000001", SALON="d0000000000000000000000000000002", COUPON="e0000000000000000000000000000001";
    /**
     * Demo mode is off unless the "interface" preferences hold demoMode set to true.
     */
    static boolean active(Context c){return c.getSharedPreferences("interface",0).getBoolean("demoMode",false);}
    /**
     * When demo mode is on, "stylist" becomes "demo_stylist", which is one of the vault names that
     * seed fills.
     */
    static String scope(Context c,String role){return active(c)?"demo_"+role:role;}
    /**
     * Formats the date with the device's default time zone, so records seeded near midnight can
     * land on different days in different zones.
     */
    static String date(long ms){return new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).format(new Date(ms));}
    /**
     * Reads the whole bundled asset in 8 KB chunks. Each call reads it again, and each caller
     * stores its own photo copy.
     */
    static byte[] image(Context c)throws Exception{try(InputStream in=c.getAssets().open("demo-hair.jpg");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);return out.toByteArray();}}
    /**
     * Does a linear scan by id. seed relies on it to skip records that already exist, so running
     * seed again adds no duplicates.
     */
    static boolean has(LocalVault v,String section,String id)throws Exception{JSONArray items=v.list(section);for(int i=0;i<items.length();i++)if(items.getJSONObject(i).optString("id").equals(id))return true;return false;}
    /**
     * May be called repeatedly. Each block checks for existing ids or files before it writes.
     */
    static void seed(Context c)throws Exception{
        long now=System.currentTimeMillis();LocalVault hair=new LocalVault(c,"demo_personal");
        // The photo is added only after the has check passes, so a rerun never stores orphan
        // photos. The dates step back by 1_296_000_000 ms, which is 15 days: today, 15 days ago
        // and 30 days ago.
        for(int i=0;i<3;i++){String id="demo-hair-"+i;if(has(hair,"hair",id))continue;String photo=hair.addPhoto(image(c));
            // The last entry (i==2) is the only one marked as an idea rather than AI-generated.
            hair.save("hair",new JSONObject().put("id",id).put("title",new String[]{"自然层次 · 演示","锁骨发参考 · 演示","下次想尝试 · 演示"}[i])
                .put("member","本人").put("date",date(now-i*1_296_000_000L)).put("kind",i==2?"参考想法":"AI方案").put("aiGenerated",i!=2).put("demo",true)
                .put("notes","演示照片与虚构记录，仅用于体验，不是真实剪后效果。喜欢轻盈层次，保留脸侧线条。")
                .put("technical","演示技术备注：长度至锁骨，脸侧渐进层次，吹风顺着发流；实际操作需理发师现场判断。")
                .put("maintenance","洗后由发根向发尾吹干，发尾用少量造型品。").put("photos",new JSONArray().put(photo)));}
        // The stylist and salon vaults get the same clients and services. Only section2 differs
        // between them.
        for(String s:new String[]{"stylist","salon"}){LocalVault v=new LocalVault(c,"demo_"+s);
            for(int i=0;i<3;i++){String id="demo-client-"+i;if(!has(v,"section1",id))v.save("section1",new JSONObject().put("id",id)
                .put("title",new String[]{"小林 · 演示客户","小陈 · 演示客户","小周 · 演示客户"}[i]).put("notes","虚构演示客户，没有真实联系方式。偏好自然、方便打理的发型。").put("category","剪发").put("phone","").put("demo",true));}
            // The schedule here is in epoch milliseconds, one and two hours from now. The platform
            // document uses seconds instead.
            for(int i=0;i<2;i++){String id="demo-service-"+i;if(!has(v,"section0",id))v.save("section0",new JSONObject().put("id",id).put("title",i==0?"自然层次修剪 · 演示":"洗护造型 · 演示").put("customer",i==0?"小林 · 演示客户":"小陈 · 演示客户")
                .put("category","剪发").put("assignedStylist","阿川 · 演示理发师").put("schedule",now+(i+1)*3_600_000L).put("status","待确认").put("quotedAmount","128.00")
                .put("notes","本机演示服务安排，不会通知任何真实客户或门店。").put("technical","保留脸侧层次与日常打理习惯。").put("demo",true));}
            // The stylist's section2 record carries a photo. The salon's record is a shift with no
            // photo. Both are scheduled one day ahead (86_400_000 ms).
            if(!has(v,"section2","demo-extra"))v.save("section2",(s.equals("stylist")
                ? new JSONObject().put("id","demo-extra").put("title","层次发设计 · 演示作品").put("category","剪发").put("notes","本机虚构演示，照片为AI样例；不代表真实作品、授权或排班。").put("status","待确认").put("schedule",now+86_400_000L).put("shiftEnd",date(now+86_400_000L)+" 18:00").put("demo",true).put("photos",new JSONArray().put(v.addPhoto(image(c))))
                : new JSONObject().put("id","demo-extra").put("title","阿川早班 · 演示排班").put("category","理发师").put("notes","本机虚构演示，照片为AI样例；不代表真实作品、授权或排班。").put("status","待确认").put("schedule",now+86_400_000L).put("shiftEnd",date(now+86_400_000L)+" 18:00").put("demo",true)));}
        // The platform document is written only when business.hhv is missing, so booking and
        // coupon changes made through request survive later seeds.
        LocalVault p=new LocalVault(c,"demo_platform");if(!new File(p.directory(),"business.hhv").exists())save(p,initial());
    }
    /**
     * Providers are created already published, with prices in cents.
     */
    static JSONObject provider(String id,String name,String kind,String service,long price)throws Exception{return new JSONObject().put("id",id).put("name",name).put("kind",kind).put("city","北京 · 演示").put("address","虚拟体验街，仅供本机演示，不是真实营业地点").put("service",service).put("priceCents",price).put("phone","").put("published",true).put("demo",true);}
    // Shares in basis points; the last share takes the rounding remainder.
    static JSONObject estimate(long total)throws Exception{String[] keys={"stylist","salon","platform","referrer","salonPromotion","stylistPromotion"};int[] bp={6500,2000,1000,300,100,100};JSONObject alloc=new JSONObject();long used=0;for(int i=0;i<bp.length;i++){long v=i==bp.length-1?total-used:total*bp[i]/10000;used+=v;alloc.put(keys[i],v);}return new JSONObject().put("allocationCents",alloc).put("basisCents",total).put("estimateOnly",true).put("settledCents",0);}
    /**
     * Times in this document are epoch seconds, and view compares coupon expiry against seconds.
     */
    static JSONObject initial()throws Exception{long now=System.currentTimeMillis()/1000;JSONArray providers=new JSONArray()
        .put(provider(PROVIDER,"阿川 · 演示理发师","stylist","自然层次洗剪吹 · 演示",12800)).put(provider(SALON,"紫序造型 · 演示门店","salon","到店造型护理 · 演示",16800));
        // Both coupons expire in 30 days (2_592_000 s). A booking with COUPON on the provider
        // priced 12800 passes the 10000 minimum spend and gets min(12800, 2000) = 2000 off.
        JSONArray coupons=new JSONArray().put(new JSONObject().put("id",COUPON).put("providerId",PROVIDER).put("title","首次体验减20 · 演示券").put("discountCents",2000).put("minSpendCents",10000).put("expires",now+2_592_000).put("claimed",true).put("role","holder").put("demo",true))
            .put(new JSONObject().put("id","e0000000000000000000000000000002").put("providerId",SALON).put("title","门店护理减30 · 演示券").put("discountCents",3000).put("minSpendCents",15000).put("expires",now+2_592_000).put("claimed",true).put("role","issuer").put("demo",true));
        // The estimate for 10800 gives stylist 7020, salon 2160, platform 1080, referrer 324 and
        // salonPromotion 108. stylistPromotion gets the remainder, 10800 − 10692 = 108. Only the
        // second booking has isProviderOwner set, so request lets only that one be confirmed
        // rather than just cancelled.
        JSONArray bookings=new JSONArray().put(new JSONObject().put("id","b0000000000000000000000000000001").put("providerId",PROVIDER).put("providerName","阿川 · 演示理发师").put("service","自然层次洗剪吹 · 演示").put("schedule",now+86_400).put("notes","小林（虚构）：保留脸侧层次，先沟通再修剪。").put("status","requested").put("priceCents",12800).put("discountCents",2000).put("payableCents",10800).put("isProviderOwner",false).put("estimate",estimate(10800)).put("demo",true))
            .put(new JSONObject().put("id","b0000000000000000000000000000002").put("providerId",SALON).put("providerName","紫序造型 · 演示门店").put("service","到店造型护理 · 演示").put("schedule",now+90_000).put("notes","小陈（虚构）：演示收到预约、确认及服务完成流程。").put("status","requested").put("priceCents",16800).put("discountCents",0).put("payableCents",16800).put("isProviderOwner",true).put("estimate",estimate(16800)).put("demo",true));
        JSONArray quotes=new JSONArray().put(new JSONObject().put("id","f0000000000000000000000000000001").put("title","自然层次剪发 · 演示方案").put("description","演示报价：洗剪吹、脸侧层次调整与日常打理说明。仅供体验，不构成真实门店报价。").put("amountCents",12800).put("demo",true));
        return new JSONObject().put("providers",providers).put("coupons",coupons).put("bookings",bookings).put("quotes",quotes).put("invite",new JSONObject().put("code","DEMO20261031")).put("attribution",new JSONObject()).put("earnings",new JSONObject().put("settledCents",0));}
    /**
     * Overwrites the whole document as UTF-8 JSON.
     */
    static void save(LocalVault v,JSONObject o)throws Exception{v.write("business.hhv",o.toString().getBytes(StandardCharsets.UTF_8));}
    /**
     * Makes a deep copy through serialisation, so a returned object can be changed without
     * affecting the document that is later saved.
     */
    static JSONObject copy(JSONObject o)throws Exception{return new JSONObject(o.toString());}
    /**
     * Returns the live object inside the array, so callers that change it also change the
     * document. An unknown id throws, and request passes that on as its error.
     */
    static JSONObject find(JSONArray items,String id)throws Exception{for(int i=0;i<items.length();i++){JSONObject o=items.getJSONObject(i);if(o.optString("id").equals(id))return o;}throw new IllegalArgumentException("演示记录不存在");}
    /**
     * Attaches only this provider's coupons that are not revoked and whose expiry in seconds is
     * still in the future.
     */
    static JSONObject view(JSONObject d,JSONObject p)throws Exception{JSONObject out=copy(p);JSONArray cs=new JSONArray();JSONArray src=d.getJSONArray("coupons");for(int i=0;i<src.length();i++){JSONObject c=src.getJSONObject(i);if(c.optString("providerId").equals(p.optString("id"))&&!c.optBoolean("revoked")&&c.optLong("expires")>System.currentTimeMillis()/1000)cs.put(copy(c));}return out.put("coupons",cs);}
    // Local stand-in for the commerce API while demo mode is on.
    static JSONObject request(Context ctx,String m,String path,JSONObject b)throws Exception{LocalVault v=new LocalVault(ctx,"demo_platform");JSONObject d=new JSONObject(new String(v.read("business.hhv"),StandardCharsets.UTF_8));JSONObject out=new JSONObject();String[] p=path.split("/");
        // Splitting "/commerce/providers/X" gives ["", "commerce", "providers", "X"], so p[2] is
        // the resource and p[3] is the id. /me returns the whole document and every provider. The
        // catalog lists only providers whose published flag is true, and a missing flag counts as
        // published. GET returns before any save.
        if(m.equals("GET")){if(path.equals("/commerce/catalog")||path.equals("/commerce/me")){out=path.endsWith("/me")?copy(d):new JSONObject();JSONArray list=new JSONArray();JSONArray src=d.getJSONArray("providers");for(int i=0;i<src.length();i++){JSONObject p2=src.getJSONObject(i);if(path.endsWith("/me")||p2.optBoolean("published",true))list.put(view(d,p2));}return out.put("providers",list).put("demo",true);}if(p.length==4&&p[2].equals("providers"))return view(d,find(d.getJSONArray("providers"),p[3]));throw new IllegalArgumentException("演示页面不可用");}
        if(path.equals("/commerce/attribution"))out=d.put("attribution",new JSONObject().put("code",b.optString("code")));
        else if(p.length>=4&&p[2].equals("bookings")){JSONObject book=find(d.getJSONArray("bookings"),p[3]);String s=b.optString("status");if(!s.equals("cancelled")&&!book.optBoolean("isProviderOwner"))throw new IllegalArgumentException("只有演示服务者可以确认");out=book.put("status",s);}
        else if(p.length>=4&&p[2].equals("coupons")){JSONObject c=find(d.getJSONArray("coupons"),p[3]);out=m.equals("DELETE")?c.put("revoked",true):c.put("claimed",true).put("role","holder");}
        else if(p.length>=4&&p[2].equals("providers")){JSONObject prov=find(d.getJSONArray("providers"),p[3]);if(m.equals("DELETE"))out=prov.put("published",false);else{for(Iterator<String> it=b.keys();it.hasNext();){String k=it.next();prov.put(k,b.get(k));}out=prov.put("published",true);}}
        // A repeated requestId returns the booking already made for it. A booking without one is
        // always new.
        else if(path.equals("/commerce/bookings")){JSONArray all=d.getJSONArray("bookings");String key=b.optString("requestId");for(int i=0;i<all.length();i++)if(!key.isEmpty()&&all.getJSONObject(i).optString("requestId").equals(key))return all.getJSONObject(i);JSONObject p2=find(d.getJSONArray("providers"),b.getString("providerId"));long discount=0;if(!b.optString("couponId").isEmpty()){JSONObject c=find(d.getJSONArray("coupons"),b.getString("couponId"));if(!c.optBoolean("claimed")||c.optBoolean("revoked")||!c.optString("providerId").equals(p2.optString("id"))||c.optLong("minSpendCents")>p2.optLong("priceCents"))throw new IllegalArgumentException("演示券不可用");discount=Math.min(p2.optLong("priceCents"),c.optLong("discountCents"));}long total=p2.optLong("priceCents");out=copy(b).put("id",UUID.randomUUID().toString().replace("-","")).put("providerName",p2.optString("name")).put("status","requested").put("priceCents",total).put("discountCents",discount).put("payableCents",total-discount).put("estimate",estimate(total-discount)).put("isProviderOwner",false).put("demo",true);all.put(out);}
        else{String key=path.endsWith("/providers")?"providers":path.endsWith("/coupons")?"coupons":path.endsWith("/quotes")?"quotes":"";if(key.isEmpty())throw new IllegalArgumentException("演示功能暂不支持此操作");out=copy(b).put("id",UUID.randomUUID().toString().replace("-","")).put("demo",true).put("published",true);if(key.equals("coupons"))out.put("role","issuer").put("claimed",false);d.getJSONArray(key).put(out);}
        // Every branch that is not GET reaches this line. Because find returned live objects from
        // d, saving d keeps their changes. The attribution branch returns the whole document.
        save(v,d);return copy(out).put("demo",true);}
}
