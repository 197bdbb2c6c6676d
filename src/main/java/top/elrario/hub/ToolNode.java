/*
 * Holds one entry of the tool tree: either a leaf carrying launch settings or a "group" whose
 * children form a submenu. fromJson builds the entry recursively from a JSON object, filling
 * absent fields with defaults so that readers rarely meet null.
 */
package top.elrario.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具节点：展示属性（名称/图标/颜色）+ 执行载体（url/type）+ 分组目录（children）。JSON 递归描述。
 */
public class ToolNode {

    public String key;        // 内部稳定标识，也用于查找矢量图标
    public String name;       // 显示名
    public String icon;       // 图标字符（emoji），无矢量图标时显示
    public String color;      // 图标底色 #RRGGBB
    public String type;       // 默认 "page"；"group" 时展示为可展开的子目录
    public String url;        // 执行载体：工具入口 URL
    public String platform;   // 平台标记
    public boolean basicAuth; // 是否使用 Basic Auth
    public boolean desktop;   // desktop 标记
    public String engine;     // 浏览器引擎，默认 "gecko"
    public final List<ToolNode> children = new ArrayList<ToolNode>();

    /** 是否为分组目录节点 */
    public boolean isGroup() { return "group".equals(type); }

    /**
     * A missing key gives an empty string, and name falls back to key; only url and platform can
     * stay null. Child entries that are not objects are skipped. Children are read for any type,
     * but only group nodes are opened as menus.
     */
    static ToolNode fromJson(JSONObject o) {
        ToolNode n = new ToolNode();
        n.key = o.optString("key");
        n.name = o.optString("name", n.key);
        n.icon = o.optString("icon", "\uD83D\uDD27");
        n.color = o.optString("color", "#6B7B8C");
        n.type = o.optString("type", "page");
        n.url = o.optString("url", null);
        n.platform = o.optString("platform", null);
        n.basicAuth = o.optBoolean("basicAuth", false);
        n.desktop = o.optBoolean("desktop", false);
        n.engine = o.optString("engine", "gecko");
        JSONArray arr = o.optJSONArray("children");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c != null) n.children.add(fromJson(c));
            }
        }
        return n;
    }
}
