/*
 * Holds a fixed table of workspace roles, each with an id, display name, description, four menu
 * labels and three section titles, and resolves string ids against it. Lookups never return null:
 * byId falls back to the first entry, personal, for any unknown id, and activeById also falls back
 * to it for a known id outside ACTIVE.
 */
package cn.com.miretia.hothair;

/** Twelve workspace ids are known; only three are navigable. */
final class Workspace {
    static final Workspace[] ALL = {
        new Workspace("personal", "客户", "记住满意发型，减少重复沟通",
            new String[]{"发型库", "找服务", "预约", "我的"}, new String[]{"发型档案", "理发师与店铺", "预约计划"}),
        new Workspace("stylist", "理发师", "记录服务，积累专业作品",
            new String[]{"服务", "客户", "作品", "我的"}, new String[]{"服务记录", "客户记录", "作品记录"}),
        new Workspace("salon", "理发店", "接待、客户与人员排班",
            new String[]{"经营", "客户", "排班", "我的"}, new String[]{"经营事项", "客户记录", "排班计划"}),
        new Workspace("chain", "连锁总部", "门店、标准与采购协作",
            new String[]{"门店", "标准", "采购", "我的"}, new String[]{"门店记录", "服务标准", "采购计划"}),
        new Workspace("supplier", "品牌与供应商", "供货、商品与门店合作",
            new String[]{"供货", "商品", "合作", "我的"}, new String[]{"供货订单", "商品记录", "合作门店"}),
        new Workspace("mentor", "学校与导师", "带教、学员与课程",
            new String[]{"带教", "学员", "课程", "我的"}, new String[]{"带教记录", "学员记录", "课程计划"}),
        new Workspace("creator", "创作者与模特", "项目、作品与拍摄档期",
            new String[]{"合作", "作品", "档期", "我的"}, new String[]{"合作项目", "作品授权", "拍摄档期"}),
        new Workspace("talent", "人才招聘", "职位、技能履历与面试",
            new String[]{"职位", "履历", "面试", "我的"}, new String[]{"职位记录", "技能履历", "面试计划"}),
        new Workspace("wig", "假发与接发", "适配、客户与后续维护",
            new String[]{"方案", "客户", "维护", "我的"}, new String[]{"适配方案", "客户记录", "维护计划"}),
        new Workspace("care", "头皮护理", "非医疗护理与长期跟进",
            new String[]{"护理", "客户", "计划", "我的"}, new String[]{"护理记录", "客户记录", "护理计划"}),
        new Workspace("institution", "专业机构", "本机预约与授权摘要",
            new String[]{"预约", "授权", "排班", "我的"}, new String[]{"预约记录", "授权摘要", "排班计划"}),
        new Workspace("operations", "平台运营", "本机工单与质量事项",
            new String[]{"工单", "质量", "伙伴", "我的"}, new String[]{"工单记录", "质量事项", "合作伙伴"})
    };
    /**
     * ACTIVE holds the same instances as the first three ALL entries, so an active workspace is
     * identical whichever array it came from.
     */
    static final Workspace[] ACTIVE = {ALL[0], ALL[1], ALL[2]};
    final String id;
    final String name;
    final String description;
    /**
     * The constructor stores the passed arrays directly, so these are the table's own arrays.
     */
    final String[] menus;
    final String[] sections;

    Workspace(String id, String name, String description,
              String[] menus, String[] sections) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.menus = menus;
        this.sections = sections;
    }

    static boolean isActive(String id) {
        for (Workspace w : ACTIVE) if (w.id.equals(id)) return true;
        return false;
    }

    static Workspace activeById(String id) {
        // For example, "chain" exists in ALL but is not active, so this returns personal.
        // "stylist" returns the stylist entry.
        return isActive(id) ? byId(id) : ALL[0];
    }

    static Workspace byId(String id) {
        // Calling equals on the stored id means a null argument simply falls through to ALL[0].
        for (Workspace w : ALL) if (w.id.equals(id)) return w;
        return ALL[0];
    }

    String type(int section) {
        // Only section 0 of personal maps to "hair". For example, personal section 2 gives
        // "section2" and stylist section 0 gives "section0".
        return section == 0 && id.equals("personal") ? "hair" : "section" + section;
    }
}
